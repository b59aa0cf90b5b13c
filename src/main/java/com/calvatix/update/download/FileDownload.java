/*
 * Wraps one FileDownLoad at a time. downloadFile splits the target path into directory and file
 * name, adapts FileDownLoad's progress and status callbacks to OnDownloadCallBack, and queues the
 * download on FileDownLoadThread's pool. Only a finished or already-existing status reaches the
 * caller, with the file path taken from the status message; other statuses are dropped.
 */
package com.calvatix.update.download;

import android.content.Context;

import com.calvatix.update.slient.download.FileDownLoad;
import com.calvatix.update.slient.download.FileDownLoadThread;

import java.io.File;

/**
 * The update dialog's download: a FileDownLoad run on FileDownLoadThread's pool, its callbacks
 * made on that pool's thread.
 */
public class FileDownload {

	public interface OnDownloadCallBack {
		void onDownloadFinish(File downloadFile);

		void onDownloading(int currentPosition, int totalLength);
	}

	private FileDownLoad mFileDownLoad;

	/**
	 * Each call replaces mFileDownLoad, so stopDownload afterwards reaches only the newest
	 * download.
	 */
	public void downloadFile(Context context, String url, String path, final OnDownloadCallBack callBack) {
		File file = new File(path);
		mFileDownLoad = new FileDownLoad();
		mFileDownLoad.setParams(url, file.getParent(), file.getName(), null, new FileDownLoad.DownloadCallback() {
			@Override
			public void notifyDownload(int total, int cur) {
				// The order flips: FileDownLoad reports (total, cur), OnDownloadCallBack takes
				// (current, total).
				callBack.onDownloading(cur, total);
			}

			@Override
			public void notifyStatus(int flag, String url, String message) {
				if (flag == FileDownLoad.STATUS_FINISH || flag == FileDownLoad.STATUS_EXISTED) {
					callBack.onDownloadFinish(new File(message));
				}
			}
		});
		FileDownLoadThread.getPool().execute(mFileDownLoad);
	}

	public void stopDownload() {
		if (mFileDownLoad != null) {
			mFileDownLoad.cancelDownload();
		}
	}
}
