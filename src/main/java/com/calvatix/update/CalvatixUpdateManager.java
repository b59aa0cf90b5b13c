/*
 * Acts as the process-wide entry point for update checks. One shared instance holds a weak
 * reference to the latest context, the current update status and the active CalvatixUpdateImpl.
 * update() replaces any existing impl with a new one wired to an internal listener. That listener
 * forwards each result to the caller's listener and maps the result code to a STATUS_ constant
 * read by getStatus. Most setters write static Config fields, so their values apply to later
 * checks process-wide.
 */
package com.calvatix.update;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;
import com.calvatix.update.listener.OnCheckUpdateListener;
import com.calvatix.update.slient.SilentUpgradeManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CalvatixUpdateManager {
	public static final String TAG = "CalvatixUpdateManager";
	/**
	 * It is created lazily by getInstance. clear() drops it, so the next call builds a fresh
	 * manager whose status starts at STATUS_NONE.
	 */
	private static CalvatixUpdateManager mSingleTon;
	/**
	 * 当前所处的更新状态
	 */
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOAD_FINISH = 2;
	public static final int STATUS_NONE = 3;
	public static final int STATUS_FORCE = 4;
	public static final int STATUS_CAN_UPDATE = 5;

	/**
	 * 用于回调给用户更新状态.
	 */
	private OnCheckUpdateListener mUserCheckListener = null;

	private int mCurrentStatus = STATUS_NONE;
	private CalvatixUpdateImpl mUpdateImpl;

	/**
	 * The reference is weak so the manager does not keep the context alive, and every use must
	 * handle get() returning null.
	 */
	private WeakReference<Context> mContext;

	private OnCheckUpdateListener mCheckUpdateListener = new OnCheckUpdateListener() {

		@Override
		public void onCheckUpdateComplete(int updateStatus, CalvatixUpdateBean sub) {
			//检查完毕后，也回调给用户
			if (mUserCheckListener != null) {
				// The caller is told before the context check, so it still hears the result when
				// the context is gone, and in that case the status stays unchanged.
				mUserCheckListener.onCheckUpdateComplete(updateStatus, sub);
			}
			Context context = mContext.get();
			if (context == null) {
				return;
			}
			// Codes map as follows: 0 to can-update, 1 and 3 to none, 2 to force, 4 to downloading
			// and 5 to finished. Any other code keeps the previous status.
			switch (updateStatus) {
			case 0:
				mCurrentStatus = STATUS_CAN_UPDATE;
				Log.d(TAG, "mmanager STATUS_HAS_UPDATE");
				break;
			case 2:
				mCurrentStatus = STATUS_FORCE;
				Log.d(TAG, "mmanager STATUS_FORCE_UPDATE");

				break;
			case 1:
				mCurrentStatus = STATUS_NONE;
				Log.d(TAG, " mmanagerSTATUS_HAS_NO_UPDATE");

				break;
			case 4:
				mCurrentStatus = STATUS_DOWNLOADING;
				Log.d(TAG, "mmanager STATUS_BEGIN_DOWNLOAD");

				break;
			case 5:
				mCurrentStatus = STATUS_DOWNLOAD_FINISH;
				Log.d(TAG, "mmanager STATUS_DOWNLOAD_FINISH");

				break;

			case 3:
				mCurrentStatus = STATUS_NONE;
				Log.d(TAG, "mmanager STATUS_ERROR");
				break;
			}

		}
	};

	private CalvatixUpdateManager(Context context) {
		mContext = new WeakReference<Context>(context);
	}

	public void setContext(Context context) {
		mContext = new WeakReference<Context>(context);
	}

	public boolean getDialogShow() {

		if (mUpdateImpl != null) {
			return mUpdateImpl.getDialogShow();
		}
		return false;

	}

	public static CalvatixUpdateManager getInstance(Context context) {
		synchronized (CalvatixUpdateManager.class) {
			if (mSingleTon == null) {
				mSingleTon = new CalvatixUpdateManager(context);
			}
		}
		// This runs outside the lock on every call, so the weak reference points to the context
		// passed most recently.
		mSingleTon.setContext(context);
		return mSingleTon;
	}

	public void startADB() {

		// On a new thread, connects to port 8090 on the loopback address with a ten-second
		// timeout, writes the text "start adbd" and closes the socket. Failures are only printed.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Socket socket = null;
				try {
					socket = new Socket();
					InetAddress local_host_address = InetAddress.getByName("127.0.0.1");
					socket.connect(new InetSocketAddress(local_host_address, 8090), 10000);
					PrintWriter pw = new PrintWriter(socket.getOutputStream());
					pw.write("start adbd");
					pw.flush();
				}
				catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public static void clear() {
		mSingleTon = null;
	}

	/**
	 * 设置检查更新的地址
	 *
	 * @param url 更新地址
	 */
	public void setUpdateUrl(String url) {
		// Config fields are static, so this setter and the ones below affect every later check in
		// the process.
		Config.UPDATE_URL = url;
	}

	/**
	 * 设置渠道.
	 *
	 * @param channel
	 */
	public void setChannel(String channel) {
		Config.CHANNEL = channel;
	}

	/**
	 * 得到当前的状态.
	 *
	 * @return
	 */
	public int getStatus() {
		Log.d(TAG, "getStatus " + mCurrentStatus);
		return mCurrentStatus;
	}

	public void setOnBtnClickListener(OnButtonClick listener) {

		if (mUpdateImpl != null) {
			// This only reaches the impl held now. The listener is not passed on to an impl
			// created by a later update(), and it is dropped if no impl exists yet.
			mUpdateImpl.setBtnClickListener(listener);
		}

	}

	// 获取download_path
	public static String getAPKSaveDIR(Context mContext) {

		String path = null;

		// Readable and writable external storage is preferred. A configured path gets a trailing
		// separator, so "/sdcard/app" becomes "/sdcard/app/"; otherwise a DOWNLOAD folder at the
		// storage root is used. Without such storage, the app's private files directory is used.
		if (checkSDcardCanReadAndWrite()) {

			if (Config.SDCARD_DOWNLOAD_PATH != null) {
				path = Config.SDCARD_DOWNLOAD_PATH;
				if (!path.endsWith(File.separator)) {

					path = path + File.separator;
				}
			} else {
				path = Environment.getExternalStorageDirectory().toString() + File.separator + "DOWNLOAD" + File.separator;
			}

		}else{

			if (mContext != null){
				path = mContext.getFilesDir()+ File.separator;
			}
		}

		openOrCreatDir(path);
		return path;
	}

	/**
	 * if not exists, open dir.
	 *
	 * <p>if exists, do nothing and return true.</p>
	 * <p>if not exists but created successful return true</p>
	 * <p>if not exists and created failed, return false.</p>

	 * @return true if path exists or mkdirs successful. otherwise, return false
	 */
	public static boolean openOrCreatDir(String dirPath) {
		File file = new File(dirPath);

		if(!file.exists()){
			return file.mkdirs();
		}

		return true;
	}


	/**
	 * ckeck if sdcard can read and write files.
	 * @return can read and write returns true, otherwise returns false.
	 */
	public static boolean checkSDcardCanReadAndWrite() {
		boolean isCanRW = false;
		try {

			// Storage counts as usable only when it is mounted and its root is both readable and
			// writable. Any exception during the check yields false.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdcardDir = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath());

				isCanRW = sdcardDir.canRead();
				if (isCanRW) {
					isCanRW = sdcardDir.canWrite();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCanRW;

	}

	public void setShowLog(boolean showLog) {
		if (showLog) {
			Config.isShowLog = true;
		} else {
			Config.isShowLog = false;
		}
	}

	/**
	 * 设置语言
	 *
	 * @param language 语言
	 */
	public void setLanguage(String language) {
		Config.LANGUAGE = language;

	}

	public void setShowAsSystemDialog(boolean showAsSystemDialog) {
		Config.mShowAsSystemDialog = showAsSystemDialog;
	}

	public void unregister() {
		mUserCheckListener = null;
	}

	public interface OnButtonClick {
		public void onUpdateClick();

		public void onIgnoreClick();

		public void onHideClick();

		public void onExit();
	}

	/**
	 * 描述：注册更新监听器.
	 *
	 * @param listener
	 *
	 */
	public void setUserCheckListener(OnCheckUpdateListener listener) {
		mUserCheckListener = listener;
	}


	/**
	 * 允许使用者设置
	 * @param path
	 */
	public void setSDCardDownloadPath(String path){
		Config.SDCARD_DOWNLOAD_PATH = path;
	}

	/**
	 * 检查Version 判断有无最新版本
	 *
	 * @param ignoreVersion 是否忽略之前忽略的版本，true为 不忽略之前忽略的对话框版本
	 *                      重新显示dialog false为忽略之前的版本,不希望显示dialog
	 */
	public void update(boolean ignoreVersion, boolean showDialog, ICalvatixUserDefine userDefine) {
		final Context context = mContext.get();
		if (context == null) {
			return;
		}
		// The previous impl is cancelled and unregistered before it is replaced, so the manager
		// holds at most one impl.
		if (mUpdateImpl != null) {
			mUpdateImpl.cancelUpdate();
			mUpdateImpl.unregisterListener();
			mUpdateImpl = null;
		}
		// A check started from an Activity also cancels the silent upgrade manager.
		if (context instanceof Activity){
			SilentUpgradeManager.getInstance(context).cancel();
		}
		if (context != null) {
			mUpdateImpl = new CalvatixUpdateImpl(context, mCheckUpdateListener);
			// Both flags are written to static Config before checkUpdate is called, and they stay
			// set for later checks.
			Config.mForegetIgnore = ignoreVersion;
			Config.SHOW_DIALOG = showDialog;
			mUpdateImpl.checkUpdate(userDefine);

		}

	}

}
