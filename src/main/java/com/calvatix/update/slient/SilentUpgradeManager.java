/*
 * Drives background self-upgrade of the running app from a singleton that holds the application
 * context. Timed messages on one Handler do the work. A daily step queries for updates. A delayed
 * silent step finds or downloads a matching APK in the save folder. A hint step compares the
 * version stored before installing with the running version to show a success or failure dialog.
 * notifyUpradeInfo supplies the upgrade info these steps need. beginUpgrade installs a found APK
 * when the other update manager's status allows it. UpgradeKeeper carries the target version, log
 * and file across the restart, and clearUpgradeInfo resets them.
 */
package com.calvatix.update.slient;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.UpgradePreference;
import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SilentUpgradeManager {
	private PackageManager mPackageManager;

	/**
	 * Holds the context weakly. Handler steps, beginUpgrade and clearUpgradeInfo return early once
	 * it is cleared.
	 */
	private WeakReference<Context> mContext;

	/**
	 * Stays null until notifyUpradeInfo is called, and while it is null every handler message is
	 * ignored.
	 */
	private CalvatixUpdateBean mUpgradeInfo;

	private UpgradeDownloadManager mDownloadManager;

	private String mPackageName;
	/**
	 * Version code of the running app. It stays 0 if the app's package info could not be read.
	 */
	private int mVersionCode;

	private boolean mPluginOn = false;

	private final int MSG_SHOW_HINT = 0x00;
	private final int MSG_BEGIN_SILENT = 0x01;
	private final int MSG_QUERY_UPDATE = 0x02;
	private final String TAG = "SilentUpgradeManager";

	public interface OnSilentInstall {
		void beginSilent();

		void SilentInstall(boolean arg);
	}

	public interface IUpgradeView {

		Dialog getShowDialog();

		Dialog getFailedDialog();

		View getKnownButton();

		View getTitleView();

		View getUpdateLogView();

		View getUpgradeButton();
		
		View getCancelBututon();
	}

	private IUpgradeView mUpgradeView;
	/**
	 * Created during field initialization, so it runs on the looper of the thread that first calls
	 * getInstance.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Context context = mContext.get();
				if (context == null) {
					return;
				}

				// A message arriving before the first notifyUpradeInfo is consumed here without
				// effect. This includes MSG_QUERY_UPDATE, which is then not scheduled again.
				if (mUpgradeInfo == null) {
					return;
				}

				switch (msg.what) {
				case MSG_SHOW_HINT:
					if (mUpgradeInfo != null) {
						// A value of -1 is what clearUpgradeInfo stores, and it means no install
						// was pending.
						int last = UpgradeKeeper.getVersionCode(context);
						// 弹出更新成功提示框
						Log.d(TAG,
								"upgrade version code "
										+ mUpgradeInfo.getVersionCode()
										+ " last remember " + last
										+ "  versoncode " + mVersionCode);
						// Example: beginUpgrade stored 42 and then installed. After the restart
						// the app reports 42, so the success dialog shows. If the app still
						// reports 41, last is 42, which differs, so the failure dialog shows.
						if (last == mVersionCode) {
							Log.d(TAG, "安装成功");
							showInstalledDlg(true);
						} else if (last != -1) {
							showInstalledDlg(false);
						}

					}

					// Cleared in every case, so each install produces at most one dialog.
					clearUpgradeInfo();
					break;
				case MSG_BEGIN_SILENT:

					int status = CalvatixUpdateManager.getInstance(context)
							.getStatus();
					switch (status) {
					case CalvatixUpdateManager.STATUS_DOWNLOADING:
						// While the other manager is downloading, this step retries in 30 seconds
						// instead of starting a second download.
						sendEmptyMessageDelayed(MSG_BEGIN_SILENT, 30000);
						return;
					}
					
					// Stops when the offered version is not newer than the running one, or while
					// an update dialog is showing.
					if(mUpgradeInfo.getVersionCode() <= mVersionCode){
						break;
					}
					
					if (CalvatixUpdateManager.getInstance(context).getDialogShow()) {
						break;
					}
					
					Log.d(TAG, "can update silent");
					File apkFile = null;
					File saveFile = new File(
							CalvatixUpdateManager.getAPKSaveDIR(context));
					File tmps[] = saveFile.listFiles();
					if (tmps != null) {
						for (int i = 0; i < tmps.length; i++) {
							File tmp = tmps[i];
							PackageInfo pgInfo = mPackageManager
									.getPackageArchiveInfo(
											tmp.getAbsolutePath(), 0);
							// A file qualifies only if it is an APK of this same package with
							// exactly the offered version code. When isNeedMd5 is set, its file
							// MD5 must also match. With several matches, the last one found is
							// used.
							if (pgInfo != null
									&& pgInfo.versionCode == mUpgradeInfo
											.getVersionCode()
									&& pgInfo.packageName.equals(context
											.getPackageName())) {

								if (!mUpgradeInfo.isNeedMd5()
										|| (mUpgradeInfo.isNeedMd5() && mUpgradeInfo.getMd5() != null && mUpgradeInfo
												.getMd5()
												.equals(Utils.md5File(tmp
														.getAbsolutePath())))) {
									apkFile = tmp;
								}

							}
						}
					}

					// No usable package yet: clear the folder and download it.
					if (apkFile == null) {

						try {
							saveFile = new File(CalvatixUpdateManager.getAPKSaveDIR(context));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Deletes every file in the folder, including partial or unrelated ones,
						// before downloading afresh.
						if (saveFile != null && saveFile.exists()) {
							File[] files = saveFile.listFiles();
							if (files != null) {
								for (File f : files) {
									f.delete();
								}
							}
						}
						Log.d(TAG, "silent download begin");
						// This step only downloads. Installing happens through beginUpgrade.
						mDownloadManager.downloadAppInfo(mUpgradeInfo,
								mProgressChange);
					}

					break;
				case MSG_QUERY_UPDATE:
					CalvatixUpdateManager.getInstance(context).update(false,false,
							null);
					// Schedules itself again every 24 hours, that is 86,400,000 ms.
					mHandler.sendEmptyMessageDelayed(MSG_QUERY_UPDATE,
							24 * 3600 * 1000);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private SilentUpgradeManager(Context context) {
		mDownloadManager = new UpgradeDownloadManager(
				context.getApplicationContext());

		mPackageManager = context.getPackageManager();
		PackageInfo info = null;

		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info != null) {
			mPackageName = context.getPackageName();
			mVersionCode = info.versionCode;
		}

		mContext = new WeakReference<Context>(context.getApplicationContext());
		// The first query runs after 24 hours, and the first silent check runs after 50 seconds.
		mHandler.sendEmptyMessageDelayed(MSG_QUERY_UPDATE, 24 * 3600 * 1000);
		Log.d(TAG, "ready to install ");

		mHandler.sendEmptyMessageDelayed(MSG_BEGIN_SILENT, 50 * 1000);
	}

	private static SilentUpgradeManager mSingleton;

	public boolean getPluginOn() {
		return mPluginOn;
	}

	/**
	 * The context passed on the first call is kept. Contexts passed on later calls are ignored.
	 */
	public static SilentUpgradeManager getInstance(Context context) {
		synchronized (SilentUpgradeManager.class) {
			if (mSingleton == null) {
				mSingleton = new SilentUpgradeManager(context);
			}
		}

		return mSingleton;
	}

	public void cancel() {
		if (mDownloadManager != null) {
			mDownloadManager.cancelDownload();
		}
	}

	public SilentUpgradeManager setUpgradeView(IUpgradeView view) {
		mUpgradeView = view;
		return this;
	}

	public void notifyUpradeInfo(CalvatixUpdateBean info) {
		mUpgradeInfo = info;
		Log.d(TAG, "receive info " + mUpgradeInfo);
		// Removing any pending hint first keeps only one hint queued, and it runs against the
		// newest info.
		mHandler.removeMessages(MSG_SHOW_HINT);
		mHandler.sendEmptyMessage(MSG_SHOW_HINT);
		// The first silent check may have found no info yet.
		if (!mHandler.hasMessages(MSG_BEGIN_SILENT)) {
			mHandler.sendEmptyMessageDelayed(MSG_BEGIN_SILENT, 50 * 1000);
		}
	}

	private UpgradeDownloadManager.IProgressChange mProgressChange = new UpgradeDownloadManager.IProgressChange() {

		@Override
		public void onProgressChange(int total, int over) {
		}

		@Override
		public void onStatusChange(int status) {
			switch (status) {
			case UpgradeDownloadManager.IProgressChange.STATUS_DOWNLOAD_FINISH:
				Log.e(TAG, "silent download finish");
				break;
			}
		}

	};

	/**
	 * Builds the file name from the MD5 of the update URL, the version code and
	 * UpgradeDownloadManager.KEY_MD5, giving 32 hex characters plus ".apk". The same URL and
	 * version always give the same name.
	 */
	public static String getUpgradeFinalPath(CalvatixUpdateBean info) {
		String result = null;
		if (info != null) {
			String after_encode = MD5String(
					info.getUpdateUrl() + info.getVersionCode(), UpgradeDownloadManager.KEY_MD5);
			result = after_encode + ".apk";
		}
		return result;
	}

	/**
	 * Returns the lowercase hex MD5 of source, or of source followed by flag when flag is
	 * non-null. It returns null only if MD5 is unavailable. The text is encoded with the platform
	 * default charset.
	 */
	public static String MD5String(String source, String flag) {

		MessageDigest md = null;

		byte[] bytes = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		if (md == null) {
			return null;
		}
		if (flag != null) {
			bytes = md.digest((source + flag).getBytes());
		} else {
			bytes = md.digest(source.getBytes());
		}
		int cnt = bytes.length;
		char[] hexChar = new char[cnt * 2];
		int index = 0;
		for (int j = 0; j < cnt; j++) {
			// Each byte becomes two hex digits, high nibble first. Masking with 0xf removes sign
			// extension: the byte 0xA5, which is -91, gives 'a' then '5'.
			hexChar[index++] = Integer
					.toHexString((bytes[j] >> 4) & 0xf).charAt(0);
			hexChar[index++] = Integer
					.toHexString(bytes[j] & 0xf).charAt(0);
		}

		return new String(hexChar);
	}

	/**
	 * Returns true only when an install was started from a verified APK that is newer than the
	 * running app and not the ignored version. Otherwise it clears the stored upgrade state and
	 * returns false.
	 */
	public boolean beginUpgrade() {
		File apkFile = null;
		boolean isSuccess = false;

		Context context = mContext.get();
		if (context == null) {
			return false;
		}

		if (mUpgradeInfo == null) {
			clearUpgradeInfo();
			return false;
		}
		boolean canUpdate = true;
		if (mUpgradeInfo != null
				&& mUpgradeInfo.getVersionCode() <= mVersionCode) {
			canUpdate = false;
		}
		boolean canSilent = false;

		if (canUpdate) {
			int status = CalvatixUpdateManager.getInstance(context).getStatus();
			Log.d(TAG, "calvatix update manager status " + status);
			// Only the finished, idle and can-update states allow the silent path. Any other
			// status blocks it.
			switch (status) {
			case CalvatixUpdateManager.STATUS_DOWNLOAD_FINISH:
			case CalvatixUpdateManager.STATUS_NONE:
			case CalvatixUpdateManager.STATUS_CAN_UPDATE:
				canSilent = true;
				break;
			default:
				canSilent = false;
				break;
			}
		}

		// A version matching the stored ignored version code is not installed.
		if (canUpdate
				&& (mUpgradeInfo.getVersionCode() != UpgradePreference
						.getIgnoreVersionCode(context) )) {
			File saveFile = new File(CalvatixUpdateManager.getAPKSaveDIR(context));
			File tmps[] = saveFile.listFiles();
			if (tmps != null) {
				for (int i = 0; i < tmps.length; i++) {
					File tmp = tmps[i];
					PackageInfo pgInfo = null;
					try {
						pgInfo = mPackageManager.getPackageArchiveInfo(
								tmp.getAbsolutePath(), 0);
					} catch (Exception e) {
					}

					if (pgInfo != null
							&& pgInfo.versionCode == mUpgradeInfo
									.getVersionCode()
							&& context.getPackageName().equals(
									pgInfo.packageName)
							&& (!mUpgradeInfo.isNeedMd5() || (mUpgradeInfo
									.getMd5() != null && mUpgradeInfo.getMd5()
									.equals(Utils.md5File(tmp
											.getAbsolutePath()))))) {
						apkFile = tmp;
						// Unlike the handler's scan, this one stops at the first match.
						break;
					}
				}
			}

			Log.d(TAG, " apk  "
					+ (apkFile == null ? " null" : (" existed " + apkFile.exists()))
					+ "  silent " + canSilent);
			if (apkFile != null && apkFile.exists()) {
				if (canSilent) {
					// The log and target version are stored before installing so the hint step can
					// compare them after the restart.
					UpgradeKeeper.keepUpdateLog(context,
							mUpgradeInfo.getUpdateInfo());
					UpgradeKeeper.keepVersionCode(context,
							mUpgradeInfo.getVersionCode());
					Log.d(TAG, "silent install");
					installPackage(mContext.get(), apkFile.getAbsolutePath());
					// True means the install was launched, not that it completed, because the adb
					// path reports no result.
					isSuccess = true;
				}
			}

		}
		
		// Any failure resets the stored target, so no stale success or failure dialog appears
		// later.
		if(!isSuccess){
			clearUpgradeInfo();
		}

		return isSuccess;
	}

	/**
	 * Stores an empty log, version -1 and an empty file name. A stored -1 makes the hint step show
	 * no dialog.
	 */
	private void clearUpgradeInfo() {
		Context context = mContext.get();
		if (context == null) {
			return;
		}
		Log.d(TAG, "clearUpgradeInfo");
		UpgradeKeeper.keepUpdateLog(context, "");
		UpgradeKeeper.keepVersionCode(context, -1);
		UpgradeKeeper.keepUpgradeFile(context,"");
	}

	public static void installPackage(Context context, String path) {
		File file = new File(path);
		// Files under the data directory must be readable for the installer, and their folders
		// passable, but no more.
		if (file.getAbsolutePath().startsWith(
				Environment.getDataDirectory().getAbsolutePath())) {
			File up = file;
			// Example: /data/data/pkg/files/a.apk gets 644, then files, pkg, data, /data and /
			// each get 711. The loop ends at the root's null parent.
			while (up != null && up.exists()) {
				try {
					Runtime.getRuntime().exec(new String[] { "chmod",
							up == file ? "644" : "711", up.getAbsolutePath() }).waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
				up = up.getParentFile();
			}
		}

		if (file != null && file.exists() ) {
			
			PackageInstall install = new PackageInstall();
			// Only the adb path is used here.
			install.installWithADB(path);
			
		}

	}

	/**
	 * Does nothing without an upgrade view. On failure it shows only the failed dialog. On success
	 * it shows the main dialog, fills the title and update log, hides the upgrade and cancel
	 * buttons, and makes the known button dismiss the dialog.
	 */
	private void showInstalledDlg(boolean isInstalled) {
		Log.d(TAG, "showInstalledDlg");
		if (mUpgradeView == null) {
			return;
		}
		Context context = mContext.get();
		if (context == null) {
			return;
		}

		if (!isInstalled) {
			Dialog failedDlg = mUpgradeView.getFailedDialog();
			if (failedDlg != null) {
				failedDlg.show();
			}
			return;
		}

		Dialog dialog = mUpgradeView.getShowDialog();
		if (dialog != null) {
			dialog.show();
		}
		View title = mUpgradeView.getTitleView();
		if (title != null && title instanceof TextView) {
			String res_string = getString(context,
					"upgrade_installed_success_title");
			String result = "";
			// If the resource is missing, res_string is empty and the title is blank. A formatting
			// error also leaves the title blank.
			try {
				result = String
						.format(res_string, mUpgradeInfo.getVersionName());
			} catch (Exception e) {
			}
			((TextView) title).setText(result);
		}

		View v = mUpgradeView.getUpdateLogView();
		if (v != null && (v instanceof TextView)) {
			((TextView) v).setText(mUpgradeInfo.getUpdateInfo());
		}

		View btn = mUpgradeView.getUpgradeButton();
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		
		View mCancelBtn = mUpgradeView.getCancelBututon();
		if (mCancelBtn != null) {
			mCancelBtn.setVisibility(View.GONE);
		}

		btn = mUpgradeView.getKnownButton();
		if (btn != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mUpgradeView == null) {
						return;
					}
					Dialog dialog = mUpgradeView.getShowDialog();
					if (dialog == null) {
						return;
					}
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Looks up a string resource by name in the app's own package at runtime. An empty name or an
	 * unknown resource gives an empty string instead of an exception.
	 */
	public String getString(Context context, String string_name) {
		String result = "";
		if (!TextUtils.isEmpty(string_name)) {
			int res = context.getResources().getIdentifier(string_name,
					"string", context.getPackageName());
			if (res > 0) {
				result = context.getResources().getString(res);
			} else {
				result = "";
			}
		} else {
			result = "";
		}

		return result;
	}
}
