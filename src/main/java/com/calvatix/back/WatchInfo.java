/*
 * Holds a package name, a label and the mIsSystem flag, all public and unchecked.
 */
package com.calvatix.back;

public class WatchInfo {
	public String mPackageName;
	public String mLabel;
	public boolean mIsSystem;
}
