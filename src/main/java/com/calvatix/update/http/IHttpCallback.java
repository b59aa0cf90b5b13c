/*
 * TaskRunnable calls onGetData with the task's parsed body, or onError with the exception's text.
 */
package com.calvatix.update.http;

public interface IHttpCallback {

	void onGetData(Object resultObject);

	void onError(String reason);
}
