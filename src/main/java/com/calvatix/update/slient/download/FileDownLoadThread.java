/*
 * Creates on first use one shared pool of two threads for background downloads, names each thread
 * with a prefix and its id, and hands the same pool to every caller.
 */
package com.calvatix.update.slient.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FileDownLoadThread {

	private static ExecutorService mExecutor;

	public static ExecutorService getPool() {

		// Creation runs under the class lock, so two first callers cannot build two pools.
		synchronized (FileDownLoadThread.class) {
			if (mExecutor == null) {
				mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread ret = new Thread(r);
						ret.setName("back_download " + ret.getId());
						return ret;
					}
				});
			}
		}
		return mExecutor;
	}	
}
