/*
 * Downloads the upgrade package described by a CalvatixUpdateBean on a shared background pool and
 * reports progress and completion to an IProgressChange listener on the thread that built this
 * manager. The download task writes byte counts into two volatile fields. A Handler polls those
 * fields every 300 ms and forwards them, so the listener gets updates at a steady rate rather than
 * once per buffer. Status callbacks from the task start or stop that polling. On completion, a
 * message checks that the file exists before STATUS_DOWNLOAD_FINISH is reported.
 */
package com.calvatix.update.slient;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.slient.download.FileDownLoad;
import com.calvatix.update.slient.download.FileDownLoadThread;

import java.io.File;

public class UpgradeDownloadManager {

    public static final String KEY_MD5 = "upgrade";

    private final String TAG = "APKManager";


    public interface IProgressChange {
        public static final int STATUS_DOWNLOAD_FINISH = 1;
        abstract public void onProgressChange(int total, int current);

        abstract public void onStatusChange(int status) ;
    }

    private Context mContext;
    private CalvatixUpdateBean mUpgradeInfo = null;
    private Handler mHandler;
    private FileDownLoad mFileDownLoad = null;
    private IProgressChange mProgressChange;
    /**
     * These are written by the download thread in notifyDownload and read by the Handler thread.
     * They are volatile so each poll sees the latest values without a lock.
     */
    private volatile int mTotal;
    private volatile int mCurrent;

    private final int MSG_QUERY = 0;
    private final int MSG_OVER = 1;
    public UpgradeDownloadManager(Context context) {
        mContext = context;

        // Handler() with no arguments binds to the calling thread's Looper, so the constructor
        // must run on a thread that has one, and every listener call below happens on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_QUERY:
                        if (mProgressChange != null) {
                            mProgressChange.onProgressChange(mTotal, mCurrent);
                        }
                        // Polling continues until a nonzero total equals current. For example,
                        // total 0 (no length yet) or 4096 of 10000 reschedules in 300 ms, while
                        // 10000 of 10000 stops after the final value has been reported.
                        if (mTotal == 0 || mTotal != mCurrent) {
                            sendEmptyMessageDelayed(MSG_QUERY, 300);
                        } else {
                            removeMessages(MSG_QUERY);
                        }
                        break;
                    case MSG_OVER:
                        if (mUpgradeInfo != null) {
                            // This rebuilds the path the task saved to (save dir, "/", final
                            // name), so finish is reported only if that file is really there.
                            String filePath = CalvatixUpdateManager.getAPKSaveDIR(mContext) + "/" + SilentUpgradeManager.getUpgradeFinalPath(mUpgradeInfo);
                            File file = new File(filePath);
                            if (file.exists()) {
                                if (mProgressChange != null) {
                                    mProgressChange.onStatusChange(IProgressChange.STATUS_DOWNLOAD_FINISH);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void beginQuery() {
        mHandler.sendEmptyMessage(MSG_QUERY);
    }

    private void cancelQuery() {
        mHandler.removeMessages(MSG_QUERY);
    }

    /**
     * This only sets the task's stop flag. The copy loop sees it before its next write and reports
     * STATUS_BREAK, which stops the polling. Before any downloadAppInfo call it does nothing.
     */
    public void cancelDownload() {
        if (mFileDownLoad != null) {
            mFileDownLoad.cancelDownload();
        }
    }

    public void downloadAppInfo(CalvatixUpdateBean upgradeInfo, IProgressChange progressChange) {
        // The listener is stored even when upgradeInfo is null, and a null bean starts no
        // download.
        mProgressChange = progressChange;
            if (upgradeInfo == null) {
                return;
            }
            mUpgradeInfo = upgradeInfo;
            // Each call makes a new task, so a later cancelDownload reaches only the most recent
            // one.
            mFileDownLoad = new FileDownLoad();
            String filename = SilentUpgradeManager.getUpgradeFinalPath(upgradeInfo);
            // The file name comes from getUpgradeFinalPath so that MSG_OVER can find the same file
            // again; md5 is passed as null.
            mFileDownLoad.setParams(upgradeInfo.getUpdateUrl(), CalvatixUpdateManager.getAPKSaveDIR(mContext), filename, null, new FileDownLoad.DownloadCallback() {

                @Override
                public void notifyStatus(int status, String url, String msg) {
                    // This runs on the download thread, and each status is handled while holding
                    // the lock on the class.
                    synchronized (UpgradeDownloadManager.class) {
                        switch (status) {
                            case FileDownLoad.STATUS_BEGIN_DOWNLOAD:    //开始下载
                                // Polling starts only once the task has a content length and an
                                // open stream.
                                beginQuery();
                                break;
                            case FileDownLoad.STATUS_FINISH:        //下载完成
                                synchronized (UpgradeDownloadManager.this) {
                                    // Completion goes through the Handler, so the existence check
                                    // and the listener call run on the Handler's thread.
                                    mHandler.sendEmptyMessage(MSG_OVER);
                                }
                                break;
                            case FileDownLoad.STATUS_EXISTED:

                                // An existing file produces no byte counts, so polling must stop
                                // here; otherwise MSG_QUERY keeps rescheduling while the total
                                // stays 0.
                                cancelQuery();

                                synchronized (UpgradeDownloadManager.this) {
                                    mHandler.post(new NotifyRunnable(mUpgradeInfo) {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                                break;
                            case FileDownLoad.STATUS_NOT_ENOUGH_STORAGE:

                                cancelQuery();

                                synchronized (UpgradeDownloadManager.this) {
                                    mHandler.post(new NotifyRunnable(mUpgradeInfo) {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                                break;
                            case FileDownLoad.STATUS_OTHER_ERRO:

                                cancelQuery();

                                //处理不成功回调
                                synchronized (UpgradeDownloadManager.this) {
                                    mHandler.post(new NotifyRunnable(mUpgradeInfo) {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                                break;
                            case FileDownLoad.STATUS_DIR_MK_FAILED:

                                cancelQuery();

                                synchronized (UpgradeDownloadManager.this) {
                                    mHandler.post(new NotifyRunnable(mUpgradeInfo) {

                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                                break;
                            // A cancelled download only stops polling; no status reaches the
                            // listener.
                            case FileDownLoad.STATUS_BREAK:
                                cancelQuery();
                                break;
                        }
                    }
                }

                @Override
                public void notifyDownload(int total, int current) {
                    // This is called once per 2048-byte chunk. Values are only stored here, and
                    // the Handler forwards them at its own pace.
                    mTotal = total;
                    mCurrent = current;
                }
            });

            // The shared pool has two threads, so at most two downloads run at once and later ones
            // wait in its queue.
            FileDownLoadThread.getPool().execute(mFileDownLoad);
    }

    /**
     * This Runnable carries the bean it was created with, so code run later on the Handler sees
     * that bean even if mUpgradeInfo changes.
     */
    public class NotifyRunnable implements Runnable {

        protected CalvatixUpdateBean mInfo;

        public NotifyRunnable(CalvatixUpdateBean info) {
            mInfo = info;
        }
        @Override
        public void run() {

        }
    }

    /**
     * Looks a string resource up by name in the context's own package. It returns an empty string
     * when the name is empty or when getIdentifier finds nothing and returns 0.
     */
    public String getString(Context context, String string_name) {
        String ret;
        if (!TextUtils.isEmpty(string_name)) {
            int id = context.getResources()
                    .getIdentifier(string_name, "string", context.getPackageName());
            if (id > 0) {
                ret = context.getResources().getString(id);
            } else {
                ret = "";
            }
        } else {
            ret = "";
        }
        return ret;
    }

}
