/*
 * Stores the version code the user chose to ignore in private shared preferences, and returns -1
 * when none is stored or the context is null.
 */
package com.calvatix.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpgradePreference {
	
	public static final String PREFERENCE_NAME = "upgrade_pre";
	
	private static final String KEY_IGNORE_VERSION = "upgrade_ignore";
	
	public static final int getIgnoreVersionCode(Context context){
		if (context == null){
			return -1;
		}
		// Both methods open the preferences file named by the key string rather than
		// PREFERENCE_NAME, so the reader and writer must keep using the same name.
		SharedPreferences mPreferences = context.getSharedPreferences(KEY_IGNORE_VERSION, Context.MODE_PRIVATE);
		return mPreferences.getInt(KEY_IGNORE_VERSION, -1);
	}
	
	public static final void setIgnoreVersionCode(Context context, int mIgnoreVersion){
		if (context == null){
			return;
		}
		SharedPreferences mPreferences = context.getSharedPreferences(KEY_IGNORE_VERSION, Context.MODE_PRIVATE);
		mPreferences.edit().putInt(KEY_IGNORE_VERSION, mIgnoreVersion).commit();
	}
	
}
