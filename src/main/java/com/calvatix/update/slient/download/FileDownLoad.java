/*
 * Downloads one URL to a file in a given directory as a Runnable, reporting status codes and byte
 * counts through a DownloadCallback. setParams must be called before run. run holds this object's
 * monitor for the whole download, so a setParams call from another thread waits until the download
 * ends. The download checks the directory, skips an existing file, checks the content length and
 * free space, presizes the file and then copies it in 2048-byte chunks. Between reads it polls a
 * stop flag that cancelDownload sets under a separate lock.
 */
package com.calvatix.update.slient.download;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownLoad implements Runnable {
    /**
     * Negative codes are failures and positive ones are progress states. mStatus also decides what
     * the finally block in downLoadFile reports.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_EXISTED = -1;
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_NOT_ENOUGH_STORAGE = -2;
    public static final int STATUS_OTHER_ERRO = -3;
    public static final int STATUS_DIR_MK_FAILED = -4;
    public static final int STATUS_BREAK = 3;
    public static final int STATUS_BEGIN_DOWNLOAD = 1;

    public interface DownloadCallback{
        public void notifyDownload(int total, int cur);
        public void notifyStatus(int flag, String path, String message);
    }

    private String mPath;
    private String mSaveAPKDir;
    private String mD5;
    private String mFilename;

    private int mStatus = STATUS_NONE;//状态，正在下载或者下载完成等
    private int mversion;

    private DownloadCallback mCallback;

    private boolean mStop = false;
    /**
     * mStop has its own lock so cancelDownload never waits for the monitor that run holds during
     * the download.
     */
    private Object mLockObject = new Object();

    public void setParams(String path, String savedir, String filename, String md5, DownloadCallback callback) {
        synchronized (this) {
            mPath = path;
            mSaveAPKDir = savedir;
            mCallback = callback;
            mFilename = filename;
            mD5 = md5;
        }
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void run() {
        synchronized (this) {
            downLoadFile(mPath, mversion, mSaveAPKDir, mFilename);
        }
    }

    public void cancelDownload() {
        synchronized (mLockObject) {
            mStop = true;
        }
    }

    private void downLoadFile(String urlpath, int version, String saveApkDir, String filename) {
        File saveDir = new File(saveApkDir);
        boolean dirExisted = true;
        if (!saveDir.exists()) {
            // mkdirs is tried only when the directory is missing; false means it could not be
            // created.
            dirExisted = saveDir.mkdirs();
        }
        if (!dirExisted) {
            mStatus = STATUS_DIR_MK_FAILED;
            mCallback.notifyStatus(STATUS_DIR_MK_FAILED, urlpath, null);
            return;
        }
        File file = null;
        if(filename == null){
            // With no name given, the text after the URL's last '/' is used; for example,
            // .../pkg/app.apk gives app.apk.
            file = new File(saveApkDir, getSavePath(urlpath));
        }else{
            file = new File(saveApkDir + "/" + filename);
        }
        //如果目标文件已经存在
        if (file.exists()) {
            // An existing file counts as already downloaded whatever its size, and its absolute
            // path is passed as the message.
            mStatus = STATUS_EXISTED;
            mCallback.notifyStatus(STATUS_EXISTED, urlpath, file.getAbsolutePath());
            return;
        }

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        RandomAccessFile threadfile = null;
        try {
            URL url = new URL(urlpath);
            conn = (HttpURLConnection) url.openConnection();


            // A Referer header is added only for URLs on this one host.
            if (urlpath.startsWith("http://apps.sfcdn.org")){
                conn.addRequestProperty("Referer", "http://app.calvatix.com");
            }
            // For any response other than 200 the body is skipped. mStatus stays STATUS_NONE, so
            // the finally block reports STATUS_OTHER_ERRO.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int total = conn.getContentLength();
                // getContentLength gives -1 when the length is unknown. A known length is needed
                // for the space check and for presizing.
                if (total <= 0) {
                    mStatus = STATUS_OTHER_ERRO;
                    mCallback.notifyStatus(STATUS_OTHER_ERRO, urlpath, null);
                    return;
                }

                //获取内存卡剩余空间是否足够
                StatFs sf = new StatFs(saveApkDir);
                long blockSize = sf.getBlockSize();
                long availCount = sf.getAvailableBlocks();
                // Free bytes are available blocks times block size, computed in long. For example,
                // 1000 blocks of 4096 bytes give 4,096,000 bytes, which is enough for a
                // 4,000,000-byte file.
                if(availCount * blockSize < total) {
                    mStatus = STATUS_NOT_ENOUGH_STORAGE;
                    mCallback.notifyStatus(STATUS_NOT_ENOUGH_STORAGE, urlpath, null);
                    return;
                }

                int progress = 0;

                file.createNewFile();
                threadfile = new RandomAccessFile(file.getAbsolutePath(), "rw");
                // The file is presized to its full length before any byte arrives.
                threadfile.setLength(total);

                inputStream = conn.getInputStream();

                mStatus = STATUS_BEGIN_DOWNLOAD;
                mCallback.notifyStatus(STATUS_BEGIN_DOWNLOAD, urlpath, null);

                byte [] buffer = new byte[2048];
                int len = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = conn.getInputStream().read(buffer)) > 0) {
                    synchronized (mLockObject) {
                        if (mStop) {//模拟暂停
                            // The flag is checked before each write, so the chunk just read is
                            // dropped, and STATUS_BREAK is reported once here.
                            mStatus = STATUS_BREAK;
                            mCallback.notifyStatus(STATUS_BREAK, urlpath, null);
                            break;
                        }
                    }
                    threadfile.write(buffer, 0, len);
                    progress += len;
                    if (mCallback != null) {
                        mCallback.notifyDownload(total, progress);
                    }
                }

                // The final count is sent once more after the loop, for example 10000 of 10000, so
                // the poller sees current equal to total.
                mCallback.notifyDownload(total, progress);

                // A stop seen here ends as STATUS_BREAK, which the finally block reports neither
                // as an error nor as a finish.
                if (mStop) {//模拟暂停
                    mStatus = STATUS_BREAK;
                    return;
                }
                mStatus = STATUS_FINISH;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(threadfile != null) {
                try {
                    threadfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Whatever ended the download before a status was given (an answer other than 200,
            // an I/O error) is an error.
            if (mStatus == STATUS_NONE || mStatus == STATUS_BEGIN_DOWNLOAD) {
                mStatus = STATUS_OTHER_ERRO;
                mCallback.notifyStatus(STATUS_OTHER_ERRO, urlpath, null);
            }
            // Only a fully copied download reaches STATUS_FINISH, and the file's absolute path is
            // sent with it.
            if (mStatus == STATUS_FINISH) {
                boolean right = true;
                if (right) {
                    mCallback.notifyStatus(STATUS_FINISH, urlpath, file.getAbsolutePath());
                } else {
                    mCallback.notifyStatus(STATUS_OTHER_ERRO, urlpath, file.getAbsolutePath());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    /**
     *通过url获取它的文件名
     */
    public static String getSavePath(String url) {
        // Returns everything after the last '/'. A URL with no '/' is returned whole, because
        // lastIndexOf gives -1 and substring(0) is the full string.
        return url != null ? url.substring(url.lastIndexOf("/") + 1) : null;
    }
}
