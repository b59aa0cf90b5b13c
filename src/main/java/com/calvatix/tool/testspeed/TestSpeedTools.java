package com.calvatix.tool.testspeed;

import java.text.DecimalFormat;

/**
 * 测试速度工具类
 */
public class TestSpeedTools {

	/**
	 * 开始测试
	 * @param testUrl  要测试下载的文件
	 * @param maxTimeMillis  测试的总时间,超过这时间就停止测试(返回测试结果)
	 * @param perTimeMillis 回调监听接口的间隔时间(毫秒)
	 * @param listener   回调监听接口
	 * @return   测试线程
	 */
	public static TestSpeedTask startTestSpeed(String testUrl, long maxTimeMillis, long perTimeMillis, OnTestSpeedListener listener){
		// Runs on the default AsyncTask executor, so several tests started together run one after
		// another.
		TestSpeedTask mTask = new TestSpeedTask(testUrl, maxTimeMillis, perTimeMillis, listener);
		mTask.execute();
		return mTask;
	}

	/**
	 * 取消测试
	 * @param mTask  测试线程
	 */
	public static void cancelTestSpeed(TestSpeedTask mTask){
		if (mTask != null){
			// Interrupts the reading thread; the loop also checks isCancelled after each read.
			mTask.cancel(true);
		}
	}

	/**
	 * 将速度从B转换为单位速度,并带有时间尾巴
	 * @param speed B为单位的速度
	 * @return 换算后的速度,并带上时间尾巴(取整 + K/s 或 一位小数 + M/s)
	 */
	public static String convertSpeedToString(long speed){
		String mStrSpeed = "0";
		String mStrUnit = "K";
		double mTmpSpeed;
		// Uses decimal units, 1000 not 1024: 2500000 gives "2.5M/s", 150000000 gives "150M/s".
		if (speed >= 1000 * 1000){
			//Mb
			mTmpSpeed = speed / (double) (1000 * 1000);
			if (mTmpSpeed >= 100){
				mStrSpeed = String.valueOf((int)mTmpSpeed);
			}else {
				DecimalFormat df = new DecimalFormat("0.0");
				mStrSpeed = df.format(mTmpSpeed);
			}
			mStrUnit = "M";

		}else if (speed >= 1000){
			//KB
			mTmpSpeed = speed / (double) 1000;
			mStrSpeed = String.valueOf((int)mTmpSpeed);
			mStrUnit = "K";
		}

		// Below 1000 the result is "0K/s".
		return mStrSpeed + mStrUnit + "/s";

	}

}
