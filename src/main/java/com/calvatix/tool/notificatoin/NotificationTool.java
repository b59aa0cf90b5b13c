/*
 * Sends a notification request as a broadcast whose extras are the caller's package name, message,
 * title and index, stored under the NotificationDef keys.
 */
package com.calvatix.tool.notificatoin;

import android.content.Context;
import android.content.Intent;

/**
 * 通知工具
 */
public class NotificationTool {

	public static void sendNotification(Context context, String strMessage, String strTitle, int mIndex) {
		// A null context can neither supply a package name nor send, so nothing is broadcast.
		if (context == null){
			return;
		}

		Intent intent = new Intent(NotificationDef.ACTION_NOTIFICATION_NEW);
		intent.putExtra(NotificationDef.EXTRA_NOTIFICATION_PACKAGENAME, context.getPackageName());
		intent.putExtra(NotificationDef.EXTRA_NOTIFICATION_MESSAGE, strMessage);
		intent.putExtra(NotificationDef.EXTRA_NOTIFICATION_TITLE, strTitle);
		intent.putExtra(NotificationDef.EXTRA_NOTIFICATION_INDEX, mIndex);

		context.sendBroadcast(intent);
	}
}
