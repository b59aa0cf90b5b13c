package com.calvatix.shell;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 
 * shell 连接类，用于与命令并传递命令
 * 在外面调用killProcess 则连接结束，所以使用完必须调用
 */
public class CalvatixSession {
	/**
	 * Gets one call per output line. Lines arrive on the looper of the thread that created the
	 * session, so that thread must have a Looper.
	 */
	public interface CallBack {
		void lineBack(String line);
	}
	
	private Process mProcess = null;
	private InputStream mis = null;
	OutputStream mOuts = null;
	private final int MSG_NEW_MSG = 0;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEW_MSG:
				String log = (String) msg.obj;
				if (log != null && mLineCallback != null) {
					mLineCallback.lineBack(log);
				}
				break;
			}
		};
	};
	private CallBack mLineCallback = null;
	private boolean mFinish= false;
	public CalvatixSession() {
		super();
		init();
		mFinish = false;
	}

	/**
	 * 每输出一行的回调
	 */
	public void setCallback(CallBack callBack) {
		synchronized (this) {
			mLineCallback = callBack;
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// If sh fails to start, mOuts stays null and every runShell call does nothing.
		try {
			// 合并错误流和输出流
			mProcess = new ProcessBuilder("sh").redirectErrorStream(true)
					.start();

			// 写数据
			mOuts = mProcess.getOutputStream();
			// 接收读数据
			mis = mProcess.getInputStream();

			// 阻塞读，但是可以终止,所以在通过子线程读数据，并对读数据进行操作
			new Thread(new Runnable() {
				@Override
				public void run() {
					String line;
					BufferedReader bs = new BufferedReader(
							new InputStreamReader(mis));
					try {
						// Runs until the shell's output ends. Closing the streams in killProcess
						// ends it through end of stream or an IOException.
						while ((line = bs.readLine()) != null) {
							Message msg = mHandler.obtainMessage();
							msg.obj = line;
							msg.what = MSG_NEW_MSG;
							mHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 运行shell命令，命令需自行以'\n'结尾
	 * 
	 * @param cmd
	 *            需要运行的命令字符串
	 */
	public void runShell(String cmd) {
		// Once killProcess has run, commands are ignored. A session can't be restarted.
		if (mFinish) {
			return;
		}
		if (mOuts == null || TextUtils.isEmpty(cmd)) {
			return;
		}

		// 将传入命令传到process中进行操作
		byte[] bytes = cmd.getBytes();
		try {
			mOuts.write(bytes, 0, bytes.length);
			mOuts.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void killProcess() {
		if (mOuts != null) {
			// Asks the shell to exit before its streams are closed and the process is destroyed.
			runShell("exit\n");
		}
		if (mOuts != null) {
			try {
				mOuts.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mis != null) {
			try {
				mis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (mProcess != null) {
			try {
				mProcess.destroy();
			} catch (Exception e) {
			}
		}
		
		mFinish = true;
	}
}
