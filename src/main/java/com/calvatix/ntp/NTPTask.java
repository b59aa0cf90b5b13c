package com.calvatix.ntp;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * do connect actually
 * 
 * 连接指定hosts，先根据IP来连接，如果错误抛出异常，则换另外一个IP， 如果连接上执行回调
 */
class NTPTask implements Runnable {

	/**
	 * Receives the first successful reply. The host loop stops after it, so it fires at most once
	 * per run.
	 */
	interface Callback {
		void onResponse(TimeInfo ti);
	}

	private final Handler mHandler;
	private final String[] mHosts;
	private Callback mCallback;

	public NTPTask(Handler handler, String[] hosts) {
		mHandler = handler;
		mHosts = hosts;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public void run() {
		if (mHosts == null) {
			return;
		}
		sync(mHosts);
	}

	private void sync(String[] hosts) {
		NTPUDPClient client = new NTPUDPClient();
		// Ten seconds per request, so a run in which every host fails can block for about ten
		// seconds per host.
		client.setDefaultTimeout(10 * 1000);
		try {
			client.open();
			for (String host : hosts) {
				try {
					final InetAddress hostAddr = InetAddress.getByName(host);
					Log.v("ntp", "> " + hostAddr.getHostName() + "/" + hostAddr.getHostAddress());

					// An IOException here, from the lookup or a timeout, moves on to the next
					// host. If every host fails, no callback fires.
					TimeInfo info = client.getTime(hostAddr);
					notifyResponse(info);
					break;

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

		} catch (SocketException e) {
			e.printStackTrace();
		}
		client.close();
	}

	private void notifyResponse(final TimeInfo info) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null) {
						mCallback.onResponse(info);
					}
				}
			});
		} else if (mCallback != null) {
			// With no handler the callback runs on the calling thread, before run() returns.
			mCallback.onResponse(info);
		}
	}
}
