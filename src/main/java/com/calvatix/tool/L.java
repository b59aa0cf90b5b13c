package com.calvatix.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class L {
	/**
	 * Logging stays on until init gets a non-null context.
	 */
	public static boolean mDebugMode = true;
	public static  boolean init(Context context) {
		boolean isDebugMode = true;
		if (context != null) {
			ApplicationInfo app = context.getApplicationInfo();
			// Only debuggable builds keep logging. With a null context, init returns true and
			// leaves the flag unchanged.
			if ((app.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) {
				isDebugMode = true;
				mDebugMode = true;
			} else {
				isDebugMode = false;
				mDebugMode = false;
			}
		}
		return isDebugMode;
	}
	
	static public void d(String srcTag, String msg) {
		if (mDebugMode) {
			Log.d(srcTag, msg);
		}
	}
	static public void v(String srcTag, String msg) {
		if (mDebugMode) {
			Log.v(srcTag, msg);
		}
	} 
	static public void i(String srcTag, String msg) {
		if (mDebugMode) {
			Log.i(srcTag, msg);
		}
	}
	static public void e(String srcTag, String msg) {
		if (mDebugMode) {
			Log.e(srcTag, msg);
		}
	}
}
