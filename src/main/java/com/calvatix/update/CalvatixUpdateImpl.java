/*
 * Checks a server for a newer build of the running app, prompts the user, downloads the package
 * and launches its installation. checkUpdate sends channel, language and current versionCode from
 * a ThreadPool worker, and the reply is posted to UpdateHandler, whose update() compares versions,
 * reports a status code and opens either the caller's ICalvatixUserDefine UI or a built-in dialog.
 * Confirming calls triggerDownload, which reuses a matching package already in the save directory
 * or starts FileDownload. install() checks the MD5, re-downloads up to MAX_TRY_TIME times through
 * the handler, then opens the system installer or falls back to ADB.install. mBean, mFileDownload
 * and mDownloadTryCount are shared by these steps, so update() must run before triggerDownload.
 */
package com.calvatix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;
import com.calvatix.layout.CalvatixLayout;
import com.calvatix.update.download.FileDownload;
import com.calvatix.update.http.IHttpCallback;
import com.calvatix.update.http.NetAccess;
import com.calvatix.update.http.TaskRunnable;
import com.calvatix.update.listener.OnCheckUpdateListener;
import com.calvatix.update.slient.SilentUpgradeManager;
import com.calvatix.update.task.CalvatixUpdateTask;
import com.calvatix.update.thread.ThreadPool;
import com.calvatix.update.utils.ADB;
import com.calvatix.update.utils.Utils;
import com.calvatix.update.view.UpdateView;

import java.io.File;

/**
 * Status codes sent to onCheckUpdateComplete: 0 update available, 1 up to date, 2 forced update, 3
 * check failed, 4 download starting, 5 package ready to install.
 */
class CalvatixUpdateImpl {

	public final static String TAG = "calvatix_udapte CalvatixUpdateImpl";
	private ICalvatixUserDefine mUserDlg; // 用户自定义界面
	private Dialog mUpdateDialog; // 对话框
	/**
	 * Content view of the built-in dialog; it gets progress only while mUserDlg is null.
	 */
	private UpdateView mUpdateView;

	private Context mContext;

	/**
	 * Server reply from the last update() call, read later by the download, install and retry
	 * steps.
	 */
	private CalvatixUpdateBean mBean;
	/**
	 * triggerDownload dereferences this, so it must be created (by showUpdateDialog or the
	 * custom-UI branch of update()) before the confirm button can start a download.
	 */
	private FileDownload mFileDownload;
	/**
	 * Built on the constructing thread, so that thread needs a Looper; server replies and MD5
	 * retries arrive through it, which makes update() and triggerDownload run there.
	 */
	private UpdateHandler mHandler;

	private OnCheckUpdateListener mOnCheckUpdateListener;

	private CalvatixUpdateManager.OnButtonClick mBtnClickListener = null;

	/**
	 * Re-downloads done after MD5 mismatches; reset by update(), raised by MSG_SHOW_TOAST, and
	 * also used by onDownloading to decide when progress is shown.
	 */
	private int mDownloadTryCount = 0;
	private final int MAX_TRY_TIME = 3;

	public CalvatixUpdateImpl(Context context) {
		mHandler = new UpdateHandler(this);
		mContext = context;
	}

	public CalvatixUpdateImpl(Context context, OnCheckUpdateListener listener) {
		mHandler = new UpdateHandler(this);
		mContext = context;
		mOnCheckUpdateListener = listener;
	}

	public void setBtnClickListener(CalvatixUpdateManager.OnButtonClick listener) {
		mBtnClickListener = listener;
	}

	/**  
	* @return 更新对话框是否正在显示
	*/
	public boolean getDialogShow() {
		// True if either the built-in dialog or the caller's UI says it is showing.
		boolean diashow = false;
		if (mUpdateDialog != null) {
			diashow = mUpdateDialog.isShowing();
		}
		if (mUserDlg != null) {
			diashow |= mUserDlg.getDialogShow();
		}
		return diashow;

	}

	/**
	 * 解除监听器
	 */
	public void unregisterListener() {
		mOnCheckUpdateListener = null;
	}

	/**
	 * 检查更新
	 * 
	 * @param dlg 用户的自定义界面
	 */
	public void checkUpdate(ICalvatixUserDefine dlg) {
		mUserDlg = dlg; // 用户自定义更新显示窗口

		// Only the URL is required; channel and lang are sent only when non-empty, and code only
		// when the app's own PackageInfo can be read.
		if (Config.UPDATE_URL != null) {

			CalvatixUpdateTask task = new CalvatixUpdateTask();

			String channel = Config.CHANNEL;
			if (!TextUtils.isEmpty(channel)) {
				task.addParam("channel", channel);
			}

			// 多语言及当前版本号
			String language = Config.LANGUAGE;
			if (!TextUtils.isEmpty(language)) {
				task.addParam("lang", language);
			}

			PackageInfo info = null;
			try {
				info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			if (info != null) {
				int version = info.versionCode;
				task.addParam("code", String.valueOf(version));
			}

			// Both callbacks run off the main path, so they only post to mHandler; update() and
			// the failure status then run on the handler's thread.
			IHttpCallback callback = new IHttpCallback() {

				@Override
				public void onGetData(Object resultObject) {
					Log.d(TAG, "self update onGetData");
					mHandler.sendMessage(mHandler.obtainMessage(UpdateHandler.MSG_UPDATE, resultObject));
				}

				@Override
				public void onError(String reason) {
					if (Config.isShowLog)
						Log.e(TAG, reason);

					mHandler.sendEmptyMessage(UpdateHandler.MSG_ERROR);
				}
			};

			// If the task cannot be submitted the error is printed and no status is reported.
			try {
				Runnable work = new TaskRunnable(callback, task);

				ThreadPool.execute(work);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Thrown straight to the caller, unlike network failures, which arrive as status 3.
			throw new NullPointerException("update url is null");
		}

	}

	/**
	 * Shared by every download started in triggerDownload, and also called by install() with the
	 * file length to mark completion.
	 */
	private FileDownload.OnDownloadCallBack onDownloadCallBack = new FileDownload.OnDownloadCallBack() {

		// Status 5 is reported before install(), which can still reject the file on an MD5
		// mismatch and start a retry.
		@Override public void onDownloadFinish(File downloadFile) {
			Log.d(TAG, "onDownloadFinish " + downloadFile.getAbsolutePath());
			if (mOnCheckUpdateListener != null) {
				mOnCheckUpdateListener.onCheckUpdateComplete(5, mBean);
			}
			install(downloadFile, mBean);
		}

		/*
		 * (non-Javadoc)
		 * @see com.calvatix.update.download.FileDownload.OnDownloadCallBack#onDownloading(int, int)
		 */
		public void onDownloading(int currentPosition, int totalLength) {
			if (mContext != null) {
				// Live progress is shown only on the first attempt.
				if (mDownloadTryCount == 0) {
					if (currentPosition < 0) {
						currentPosition = 0; 
					}

					if (currentPosition > totalLength) {
						currentPosition = totalLength;
					}

					// Multiplying as long keeps sizes above about 21 MB from overflowing int; e.g.
					// 512000 of 1024000 bytes gives 50.
					int progress = (int) ((long) currentPosition * 100 / totalLength);

					// Only values below 96 are forwarded here; install()'s full-length call gives
					// 100 and is not shown on the first attempt.
					if (progress < 96) {
						if (mUserDlg != null) {
							try {
								// The caller's UI gets raw byte counts, not a percentage, and its
								// exceptions are swallowed so the download carries on.
								mUserDlg.setProgress(currentPosition, totalLength);
							} catch (Exception e) {
							}
						} else {
							if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
								mUpdateView.setProgressAsync(progress);
							}
						}
					}
				} else if (mDownloadTryCount == MAX_TRY_TIME) {
					if (currentPosition == totalLength) {
						if (mUserDlg != null) {
							try {
								mUserDlg.setProgress(currentPosition, totalLength);
							} catch (Exception e) {
							}
						} else {
							if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
								mUpdateView.setProgressAsync(100);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * 更新操作
	 * 
	 * @param sub
	 */
	private void update(CalvatixUpdateBean sub) {

		if (mContext != null) {
			mBean = sub;
			// A new check starts the MD5 retry count from zero.
			mDownloadTryCount = 0;

			// A null reply counts as a failed check (status 3) and shows nothing.
			if (sub == null) {
				if (mOnCheckUpdateListener != null) {
					mOnCheckUpdateListener.onCheckUpdateComplete(3, sub);
				}

			} else {
				//升级状态码
				//0代表可升级、1不需要升级、2需要强制升级、3检查失败、5安装包已下载
				int updateStatus = 1;

				PackageManager pm = mContext.getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);

					int versionCode = pi.versionCode;

					// Example: installed 10 and server 12 gives 0, or 2 when forced; installed 12
					// or higher gives 1.
					if (versionCode < sub.getVersionCode()) {// 如果当前版本需要更新
						if (sub.isForce()) {// 强制更新，必须更新
							updateStatus = 2;
						} else {
							updateStatus = 0;
						}
					} else if (versionCode >= sub.getVersionCode()) {
						updateStatus = 1;
					} else {
						updateStatus = 3;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// Only an optional update looks for an existing package; a forced one always opens
				// the dialog.
				if (updateStatus == 0) {
					/*apk可升级的情况下，查看本地是否已经有新版本的安装包了，
					如果已经存在新的apk安装包，状态改为安装包已下载
					 */
					File dir = new File(CalvatixUpdateManager.getAPKSaveDIR(mContext));

					File file = null;
					if (dir != null && dir.exists() == true) {
						File[] files = dir.listFiles();

						if (files != null) {
							for (int j = 0; j < files.length; j++) {
								File fileTmp = files[j];
								PackageInfo info = null;
								try {
									info = mContext.getPackageManager().getPackageArchiveInfo(
											fileTmp.getAbsolutePath(), 0);
								} catch (Exception e) {
								}

								// Any readable archive here with the offered versionCode gives
								// status 5; its MD5 is checked later in triggerDownload.
								if (info != null && info.versionCode == sub.getVersionCode()) {
									file = fileTmp;
								}
							}
						}
					}

					if (file != null) {
						updateStatus = 5;
					}
				}

				// The listener hears the status before any dialog opens.
				if (mOnCheckUpdateListener != null) {
					mOnCheckUpdateListener.onCheckUpdateComplete(updateStatus, sub);
				}

				switch (updateStatus) {
					case 2:
						showUpdateDialog(sub);
						break;
					case 0:
					case 5:
						if (sub != null) {
							boolean showDialog = true;
							// An ignored version stays silent unless Config.mForegetIgnore is
							// true, and with that flag true isNotifyUser is disregarded as well.
							if (sub.getVersionCode() == UpgradePreference.getIgnoreVersionCode(mContext)) {// 本次升级被忽略的时候
								if (Config.mForegetIgnore == false) {
									showDialog = false;
								}
							}
							if (Config.mForegetIgnore == false) {
								if (sub.isNotifyUser() == false) {
									showDialog = false;
								}
							}

							if (showDialog == true) {
								// The caller's UI is used when it supplies a dialog for this bean;
								// a download object is prepared and its confirm view gets the same
								// listener as the built-in dialog.
								if (mUserDlg != null && mUserDlg.getCanUpdateDialog(sub) != null) {
									mFileDownload = new FileDownload();
									mUserDlg.getCanUpdateDialog(sub);
									if (mUserDlg.getConfirmView() != null) {
										mUserDlg.getConfirmView().setOnClickListener(new ConfirmButtonClickListener());
									}
								} else {
									showUpdateDialog(sub);
								}
							}
						}
						break;
					case 1:
						// Up to date: only the caller's UI is told; the built-in dialog shows
						// nothing.
						if (mUserDlg != null) {
							mUserDlg.showLatestDialog(sub);
						}
						break;
					default:
						break;
				}
			}
		} else {
			throw new NullPointerException("context is null");
		}
	}

	/**
	 * Stops a running download and cancels the built-in dialog; the caller's UI is left alone.
	 */
	public void cancelUpdate() {
		if (mFileDownload != null) {
			mFileDownload.stopDownload();
		}
		if (mUpdateDialog != null) {
			mUpdateDialog.cancel();
		}
	}

	private void showUpdateDialog(final CalvatixUpdateBean sub) {
		try {
			if (mContext != null) {
				mFileDownload = new FileDownload();
				// This dialog, not the caller's own, shows the download from here on.
				mUserDlg = null;

				// A dialog already on screen is kept as is, so a repeat call only replaces
				// mFileDownload.
				if (mUpdateDialog == null || mUpdateDialog.isShowing() == false) {
					if (Config.mShowAsSystemDialog == true) {

						mUpdateDialog = new Dialog(mContext, 0) {

							@Override
							protected void onCreate(Bundle savedInstanceState) {
								// The system alert window type lets the dialog appear without an
								// Activity window, which the platform allows only with the overlay
								// permission.
								getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								getWindow().requestFeature(Window.FEATURE_NO_TITLE);
							}
						};

					} else {
						mUpdateDialog = new AlertDialog.Builder(mContext).create();
					}

					// For a forced update Back and Escape are consumed so the dialog stays; onExit
					// fires on ACTION_DOWN only, once per press.
					mUpdateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

							boolean result = false;
							switch (keyCode) {
								case KeyEvent.KEYCODE_BACK:
								case KeyEvent.KEYCODE_ESCAPE:
									if (sub != null && sub.isForce()) {
										if (event.getAction() == KeyEvent.ACTION_DOWN) {
											if (mBtnClickListener != null) {
												mBtnClickListener.onExit();
											}
										}
										result = true;
									}
									break;
								default:
									break;
							}
							return result;
						}
					});

					// Content, background and size are set after show(), when the window already
					// exists.
					mUpdateDialog.show();
					mUpdateView = new UpdateView(mContext);
					WindowManager.LayoutParams layoutParams = mUpdateDialog.getWindow().getAttributes();
					mUpdateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					mUpdateDialog.getWindow().setAttributes(layoutParams);

					mUpdateDialog.setContentView(mUpdateView);

					// Width comes from CalvatixLayout for a 640 design value; height wraps the
					// content.
					mUpdateDialog.getWindow().setLayout(
							CalvatixLayout.getInstance(mContext).getNumberWidth(640),
							WindowManager.LayoutParams.WRAP_CONTENT);

					mUpdateView.showButtonLinear();

					if (Config.mShowAsSystemDialog == true) {
						int titleResid = UpdateView.getResourceId(mContext,
								UpdateView.RESOURCE_SYSTEM_TITLE_CONTENT, "string");
						if (titleResid != 0) {
							String title = mContext.getString(titleResid);
							mUpdateView.setTitleTv(title);
						}
					}

					mUpdateView.setContent(sub.getUpdateInfo());

					mUpdateView.setVersion(sub.getVersionName());

					// Hiding dismisses without storing an ignore, so the prompt comes back on the
					// next check.
					mUpdateView.setOnHideBtnListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (mBtnClickListener != null) {
								mBtnClickListener.onHideClick();
							}

							mUpdateDialog.dismiss();
						}
					});

					if (sub != null) {
						// A forced update drops the cancel and hide buttons and blocks cancelling
						// by back or outside touch.
						if (sub.isForce()) {
							mUpdateDialog.setCancelable(false);
							mUpdateDialog.setCanceledOnTouchOutside(false);
							mUpdateView.ignoreCancelBtn();
							mUpdateView.ignoreHideBtn();
						}
					}

					mUpdateView.setOnConfirmBtnListener(new ConfirmButtonClickListener());
					// Ignoring stores this version code, which update() then uses to suppress
					// prompts for it.
					mUpdateView.setOnCancelBtnListener(new View.OnClickListener() {

						public void onClick(View v) {

							if (mBtnClickListener != null) {
								mBtnClickListener.onIgnoreClick();
							}

							if (mContext != null) {
								UpgradePreference.setIgnoreVersionCode(mContext, sub.getVersionCode());
							}

							if (mUpdateDialog.isShowing()) {
								mUpdateDialog.dismiss();
							}

							if (mFileDownload != null) {
								mFileDownload.stopDownload();
							}
						}
					});

					mUpdateView.requestConfirmBtnFocus();
				}
			} else {
				throw new NullPointerException("context is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	private void install(File downloadFile, CalvatixUpdateBean sub) {
		if (mContext != null) {
			Log.d(TAG, "install " + downloadFile.getAbsolutePath());

			// MD5 is compared only when the bean asks for it and supplies a non-empty hash.
			if (sub != null && sub.isNeedMd5() == true && TextUtils.isEmpty(sub.getMd5()) == false) {
				try {
					String filePath = downloadFile.getAbsolutePath();
					String md5 = Utils.md5File(downloadFile.getAbsolutePath());
					Log.d(TAG, "file " + filePath + "  file md5 " + md5 + "  sub md5 " + sub.getMd5());
					boolean same = sub.getMd5().equals(md5);
					// On a mismatch the file is deleted and MSG_SHOW_TOAST is posted, which either
					// downloads again or, after the last retry, shows a toast and reports.
					if (same == false) {// 当md5不一样的时候，删除安装包，重新下载
						try {
							downloadFile.delete();
						} catch (Exception e) {
						}

						if (Config.isShowLog)
							Log.e(TAG, "md5 = " + md5);
						if (Config.isShowLog)
							Log.e(TAG, "sub.getMd5() = " + sub.getMd5());

						Message msg = mHandler.obtainMessage();
						msg.what = UpdateHandler.MSG_SHOW_TOAST;
						msg.obj = sub;

						mHandler.sendMessage(msg);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reports full length as progress; during the last retry this is what shows 100 in the
			// dialog.
			if (onDownloadCallBack != null) {
				int len = (int) downloadFile.length();
				onDownloadCallBack.onDownloading(len, len);
			}

			if (downloadFile.exists() == true) {

				Log.d(TAG, "install downloadFile.exists() " + downloadFile.exists());
				try {
					Runtime rt = Runtime.getRuntime();
					// Loosens permissions on the files dir and the package so the installer,
					// running as another app, can read a file in private storage.
					rt.exec("chmod 755 " + mContext.getFilesDir() + File.separator);
					rt.exec("chmod 644 " + downloadFile.getAbsolutePath());

					{

						PackageManager pm = mContext.getPackageManager();
						boolean startSucess = false;

						{
							Intent i = new Intent();
							i.setAction(Intent.ACTION_VIEW);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
							// Resolving first means a device without an installer activity goes
							// straight to the ADB path.
							ResolveInfo resolveInfo = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);

							if (resolveInfo != null) {
								try {
									{
										i = new Intent();
										i.setAction(Intent.ACTION_VIEW);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.setDataAndType(Uri.fromFile(downloadFile),
												"application/vnd.android.package-archive");
										mContext.startActivity(i);
										startSucess = true;
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						// The dialog closes only once the installer has actually been launched.
						if (startSucess) {
							try {
								if (mUpdateDialog != null) {
									mUpdateDialog.dismiss();
								}
							} catch (Exception e) {
							}
						}

						// If no installer could be started, ADB.install runs on a new thread after
						// a toast.
						if (startSucess == false) {
							// 无法启动系统安装界面时改用adb安装
							try {

								Log.d(TAG, "install start adb install");

								Log.d(TAG, "package install");
								{
									try {
										Toast.makeText(mContext, "开始更新", 1000).show();
									} catch (Exception e) {
									}
									Log.d(TAG, "package install after toast ");
									// setPath returns the same instance so the path can be stored
									// in a field of the anonymous class.
									Runnable runnable = new Runnable() {
										private String mPath;

										public Runnable setPath(String path) {
											mPath = path;
											return this;
										}

										public void run() {
											ADB.install(mPath);
										}
									}.setPath(downloadFile.getAbsolutePath());

									new Thread(runnable).start();
								}

							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 
	 * 上报升级失败情况
	 */
	public void reportError(final String url) {
		// An empty URL is ignored; the response is discarded and failures are only printed.
		if (TextUtils.isEmpty(url) == false) {
			ThreadPool.execute(new Runnable() {

				public void run() {
					try {
						NetAccess netaccess = new NetAccess();
						netaccess.getToGetResponse(url, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Needs mBean and mFileDownload set, and, while mUserDlg is null, mUpdateDialog and
	 * mUpdateView too.
	 */
	private void triggerDownload() {

		if (mUserDlg != null) {
			mUserDlg.hideConfirmBtn();
			mUserDlg.showProgress();
		} else {
			if (mUpdateDialog.isShowing()) {
				mUpdateView.showProgressLinear();
			}
		}
		String url = mBean.getUpdateUrl();
		if (url != null) {
			String fileName = null;
			try {
				// Example: ".../files/app.apk" gives "/app.apk", leading slash included; a URL
				// with no slash makes substring(-1) throw, leaving null so the default name
				// applies.
				fileName = url.substring(url.lastIndexOf("/")); // 从url中获取文件名
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(fileName)) {
				fileName = "CalvatixUpdate.apk";
			}

			final File dir = new File(CalvatixUpdateManager.getAPKSaveDIR(mContext));

			boolean exitedInstallPackage = false;
			File file = null;

			// Scans the save directory: a file with the offered versionCode (and matching MD5 when
			// required) is reused, and every other file, including unreadable archives, is
			// deleted.
			if (dir != null && dir.exists() == true && dir.isDirectory()) {
				File[] files = dir.listFiles();

				if (files != null) {
					for (int j = 0; j < files.length; j++) {
						File fileTmp = files[j];

						if (fileTmp.isFile() == true) {
							PackageInfo info = null;
							try {
								info = mContext.getPackageManager().getPackageArchiveInfo(fileTmp.getAbsolutePath(), 0);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (info != null) {// 判断包的版本号是否相同
								// When several files match, the last one found is installed.
								if (info.versionCode == mBean.getVersionCode()) {
									if (mBean.isNeedMd5() == true) {

										if (mBean.getMd5() != null && mBean.getMd5().equals(
												Utils.md5File(fileTmp.getAbsolutePath())) == true) {// 判断md5是否相同
											exitedInstallPackage = true;
											file = fileTmp;

											// 下载完成，显示进度100%时，需要调用，因为已存在新的apk，省去了下载的过程
											if (mUserDlg != null) {
												mUserDlg.setProgress(file.length(), file.length());
											} else {
												mUpdateView.setProgress(100);
											}
										} else {
											fileTmp.delete();
										}
									} else {
										exitedInstallPackage = true;
										file = fileTmp;

										// 下载完成，显示进度100%时，需要调用，因为已存在新的apk，省去了下载的过程
										if (mUserDlg != null) {
											mUserDlg.setProgress(file.length(), file.length());
										} else {
											mUpdateView.setProgress(100);
										}
									}
								} else {// 删除包名相同，但是版本号不一样的程序
									fileTmp.delete();
								}
							} else {
								fileTmp.delete();
							}
						}
					}
				}
			}

			// Nothing reusable: status 4 is reported and the download goes to the save dir under
			// the URL's file name.
			if (exitedInstallPackage == false) {
				String savedir = CalvatixUpdateManager.getAPKSaveDIR(mContext);
				String path = savedir + File.separator + fileName;

				Log.d(TAG, "package not installed begin download path " + path);

				// 下载新安装包的时候
				if (mOnCheckUpdateListener != null) {
					mOnCheckUpdateListener.onCheckUpdateComplete(4, mBean);
				}

				//本地文件不存在，开始下载进程
				mFileDownload.downloadFile(mContext, url, path, onDownloadCallBack);
			} else {
				Log.d(TAG, "package existed");
				if (mOnCheckUpdateListener != null) {
					mOnCheckUpdateListener.onCheckUpdateComplete(5, mBean);
				}
				install(file, mBean);
			}
		}
	}

	/**
	 * Runs on the thread that built the outer instance; mImpl is always that instance, so mImpl
	 * fields and outer fields are the same.
	 */
	public class UpdateHandler extends Handler {
		private CalvatixUpdateImpl mImpl;

		public final static int MSG_UPDATE = 0;
		public final static int MSG_ERROR = 1;
		public final static int MSG_SHOW_TOAST = 2;

		public UpdateHandler(CalvatixUpdateImpl impl) {
			mImpl = impl;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mImpl != null) {
				switch (msg.what) {
					case MSG_UPDATE: {
						// Dialog logic runs only when Config.SHOW_DIALOG is set;
						// SilentUpgradeManager is told only for Activity contexts.
						CalvatixUpdateBean sub = (CalvatixUpdateBean) msg.obj;
						if (Config.SHOW_DIALOG)
							mImpl.update(sub);

						if (mContext instanceof Activity) {
							SilentUpgradeManager.getInstance(mContext).notifyUpradeInfo(sub);
						}
						break;
					}
					// Network failure: the listener gets status 3 with no bean and the silent
					// manager gets null.
					case MSG_ERROR:
						if (mImpl.mOnCheckUpdateListener != null) {
							mImpl.mOnCheckUpdateListener.onCheckUpdateComplete(3,
									null);
						}
						SilentUpgradeManager.getInstance(mContext).notifyUpradeInfo(null);
						break;
					//MD5校验失败，重新尝试下载、3次后显示toast提示，并上报升级失败信息
					case MSG_SHOW_TOAST:
						// Trace: the first mismatch arrives with count 0, which becomes 1 and
						// downloads again; at count 3 the toast and report replace a fourth retry.
						if (mDownloadTryCount >= MAX_TRY_TIME) {
							if (mImpl.mContext != null) {
								Toast.makeText(mImpl.mContext, "文件校验失败，请重试或联系我们获取支持", Toast.LENGTH_LONG).show();
								if (msg.obj != null && msg.obj instanceof CalvatixUpdateBean) {
									CalvatixUpdateBean sub = (CalvatixUpdateBean) msg.obj;
									if (sub != null) {
										mImpl.reportError(sub.getReportUrl());
									}
								}
							}
						} else {
							mDownloadTryCount++;
							triggerDownload();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Shared by the built-in dialog and the caller's confirm view; the listener hears
	 * onUpdateClick before the download starts.
	 */
	public class ConfirmButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			if (mContext != null) {
				if (mBtnClickListener != null) {
					mBtnClickListener.onUpdateClick();
				}
				triggerDownload();
			}
		}
	}
}
