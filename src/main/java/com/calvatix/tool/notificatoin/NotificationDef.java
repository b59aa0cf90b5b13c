/*
 * Holds the broadcast action string and the extra keys that NotificationTool uses to build a
 * notification intent: sender package, message, title and index.
 */
package com.calvatix.tool.notificatoin;

public class NotificationDef {
    public static String ACTION_NOTIFICATION_NEW = "com.calvatix.launcher.action.notification.new";

    public static String EXTRA_NOTIFICATION_PACKAGENAME = "com.calvatix.launcher.extra.notification.packagename";
    public static String EXTRA_NOTIFICATION_MESSAGE = "com.calvatix.launcher.extra.notification.message";
    public static String EXTRA_NOTIFICATION_TITLE = "com.calvatix.launcher.extra.notification.title";
    public static String EXTRA_NOTIFICATION_INDEX = "com.calvatix.launcher.extra.notification.index";
}
