/*
 * Runs one long-lived sh process and feeds it commands as text, with its error output merged into
 * ordinary output. The constructor starts the shell and a reader thread. Each output line is
 * posted through a Handler to the callback set by setCallback. runShell writes raw bytes to the
 * shell's stdin, so callers must end each command with a newline. killProcess sends exit, closes
 * both streams, destroys the process and marks the session finished, after which runShell writes
 * nothing.
 */
package com.calvatix.update.slient;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class CalvatixSession {
	OutputStream mOuts;
	private Process mProcess;
	private InputStream mis;
	private CallBack mLineCallback;
	private Handler mHandler;
	private final int MSG_NEW_MSG = 0x00;
	private boolean mFinish;

	public interface CallBack {
		void lineBack(String line);
	}

	public void setCallback(CallBack callBack) {
		synchronized (this) {
			mLineCallback = callBack;
		}
	}

	public CalvatixSession() {
		// Built with no looper argument, so lines are delivered on the looper of the thread that
		// constructs the session. A line that arrives while no callback is set is dropped.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_NEW_MSG:

					String line = (String) msg.obj;
					if (line != null && mLineCallback != null) {
						mLineCallback.lineBack(line);
					}
					break;
				default:
					break;
				}
			}
		};
		
		init();
		
		mFinish = false;
	}

	private void init() {
		ProcessBuilder pBuilder = null;
		try {
			pBuilder = new ProcessBuilder("sh").redirectErrorStream(true);
			mProcess = pBuilder.start();
			mOuts = mProcess.getOutputStream();
			mis = mProcess.getInputStream();
			// Forwards each output line of the shell to the main thread.
			new Thread(new Runnable() {
				public void run() {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(mis));
					String line;
					try {
						// The loop ends when the shell closes its output, for example after exit
						// or after killProcess closes the stream. An IOException also ends it.
						while (true) {
							if ((line = br.readLine()) == null)
								break;
							if (line != null) {
								Message msg = mHandler.obtainMessage();
								msg.obj = line;
								msg.what = MSG_NEW_MSG;
								mHandler.sendMessage(msg);
							}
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

	public void runShell(String sh) {

		if (!mFinish && mOuts != null && sh != null && !TextUtils.isEmpty(sh)) {
			byte[] out = sh.getBytes();
			try {
				mOuts.write(out, 0, out.length);
				mOuts.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void killProcess() {
		if (mOuts != null) {
			// Exit is sent while stdin is still open, because after the close below the shell
			// could no longer receive it.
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
		try{
				mProcess.destroy();
		}catch(Exception e){
			
		}
		mFinish = true;
	}

}
