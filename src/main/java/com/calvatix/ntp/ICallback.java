/*
 * Declares one no-argument callback, onResponse, for a caller to implement.
 */
package com.calvatix.ntp;

public interface ICallback {
	void onResponse();
}
