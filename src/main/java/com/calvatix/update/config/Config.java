/*
 * Holds mutable static settings shared across the update code: the update address, channel,
 * download path, and switches for logging, ignoring versions, dialogs and language.
 */
package com.calvatix.update.config;

public class Config {
	public static String UPDATE_URL = null;
	public static String CHANNEL = null;
	public static String SDCARD_DOWNLOAD_PATH = null;
	public static boolean isShowLog = true;
	public static boolean mForegetIgnore = false;
	
	public static boolean SHOW_DIALOG = true;
	public static String LANGUAGE = null;

	public static boolean mShowAsSystemDialog = false;

}
