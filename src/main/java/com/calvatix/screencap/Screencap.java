package com.calvatix.screencap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.calvatix.back.IEntry;
import com.calvatix.back.Util;
import com.calvatix.shell.CalvatixSession;

import java.io.File;
import java.io.IOException;

/**
 * Takes a screenshot of the device at the given ip through adb, written as a file in this app's
 * data folder.
 */
public class Screencap implements IEntry{
	private String mDir = null;
	private String mIp = null;
	private CalvatixSession.CallBack mSessionBack = new CalvatixSession.CallBack() {
		@Override
		public void lineBack(String msg) {
			Log.e("dddd", "file exist " + msg);
		}
	};
	private CalvatixSession mSession = null;
	public Screencap(Context con, String ip) {
		mSession = new CalvatixSession();
		mIp = ip;
		mDir = new StringBuilder(Environment.getDataDirectory().getAbsolutePath())
		.append("/data/")
		.append(con.getPackageName())
		.append("/screen")
		.toString();
		
		File f = new File(mDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		 // Others (adb's shell) may pass through the app's folder and write the capture into the
		 // screen folder, but read neither, nor remove what they do not own.
		 try {
			Runtime.getRuntime().exec(new String[] {"chmod", "711", Environment.getDataDirectory().getAbsolutePath() + 
					 "/data/" + con.getPackageName()}).waitFor();
			Runtime.getRuntime().exec(new String[] {"chmod", "1733", mDir}).waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

		
	}
	
	public String capture(Bitmap b) {
		Log.d("screencap", " cap ");
		String path = new StringBuilder(mDir).append("/screencap.png").toString();
		File f = new File(path);
		// Removes the last capture so the wait below can't accept a stale file.
		f.delete();
		
		mSession.setCallback(mSessionBack);
		// Commands are written to the shell and return at once. The file appearing is the only
		// sign the capture finished.
		mSession.runShell("adb connect " + Util.shellQuote(mIp) + " \n");
		 String cmd = "adb -s " + Util.shellQuote(mIp + ":5555") + " shell screencap " + f.getAbsolutePath() + "\n";
		 Log.e("dddd", "run shell " + cmd);
		mSession.runShell(cmd);
		
		// 等待截图文件生成，最多20秒
		int count = 0;
		// Polls once a second and gives up after 20 tries. The path is returned even if no file
		// ever appeared.
		while (!(new File(path).exists() && new File(path).length() > 0)  && count < 20) {
			Log.d("screencap", " count " + new File(path).length());
			count++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// With a bitmap, the result is whatever addCalvatixLogo returns, not the raw capture path.
		if (b != null) {
			path = Util.addCalvatixLogo(f, b);
		}
		return path;
	}
}
