package com.calvatix.ntp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.apache.commons.net.ntp.TimeInfo;

/**
 * 类似于System.currentTimeMillis的获取系统时间的方法，使用NTP校准
 */
public final class Time {
	/**
	 * Volatile because the sync thread or the main looper writes these, and any thread may read
	 * them.
	 */
	private volatile static boolean isUpdateSucceed = false;
	private volatile static long offset = 0;
	private volatile static String[] hosts = new String[] {
			"ntp.api.bz", "ntp.sjtu.edu.cn", "s2f.time.edu.cn", "s2g.time.edu.cn","133.100.11.8","203.117.180.36",
			"time.asia.apple.com","130.149.17.21","clock.via.net","ntp.nasa.gov","time.windows.com"
	};

	/**
	 * 设置NTP服务器列表，替换默认列表
	 */
	public static void setHosts(String[] ntpHosts) {
		hosts = ntpHosts.clone();
	}

	/**
	 * 更新时间
	 * 
	 * @param callback 回调
	 */
	public static void update(final ICallback callback) {
		// The NTP reply is handled on the main looper. The caller's callback runs only after a
		// successful reply.
		NTPTask ntpTask = new NTPTask(new Handler(Looper.getMainLooper()), shuffledHosts());
		ntpTask.setCallback(new NTPTask.Callback() {
			@Override
			public void onResponse(TimeInfo ti) {
				ti.computeDetails();
				setOffsetByNTPOffet(ti.getOffset());
				if (callback != null) {
					callback.onResponse();
				}
			}
		});

		Thread thread = new Thread(ntpTask);
		thread.start();
	}
	/** 同步调用更新ntp偏移量 */
	public static void syncUpdate() {
		NTPTask ntpTask = new NTPTask(null, shuffledHosts());
		ntpTask.setCallback(new NTPTask.Callback() {
			@Override
			public void onResponse(TimeInfo ti) {
				ti.computeDetails();
				setOffsetByNTPOffet(ti.getOffset());
			}
		});
		// Blocks the calling thread, for up to ten seconds per failing host.
		ntpTask.run();
	}
	
	/** A shuffled copy of the hosts, so each update tries them in another order. */
	private static String[] shuffledHosts() {
		String[] shuffled = hosts.clone();
		Arrays.sort(shuffled, new Comparator<String>() {
			private Random r = new Random();

			@Override
			public int compare(String lhs, String rhs) {
				return r.nextInt(3) - 1;
			}
		});
		return shuffled;
	}

	/**
	 * Until the first successful sync, this is plain system time.
	 */
	public static long currentTimeMillis() {
		if (isUpdateSucceed) {
			return SystemClock.elapsedRealtime() + offset;
        }
		return System.currentTimeMillis();
	}
	
	static void setOffsetByNTPOffet(long localNtpOffet) {
		isUpdateSucceed = true;
		// The offset is tied to elapsedRealtime, so later wall-clock changes don't move the
		// result. Example: wall 1,000,000, NTP offset +500 and elapsed 200,000 give 800,500. At
		// elapsed 210,000 this returns 1,010,500.
		offset = System.currentTimeMillis() + localNtpOffet - SystemClock.elapsedRealtime();
	}
	
}
