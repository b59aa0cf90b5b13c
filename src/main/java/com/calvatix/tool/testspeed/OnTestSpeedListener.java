package com.calvatix.tool.testspeed;

/**
 * Called on the main thread as a speed test goes on; sizes in bytes, times in milliseconds,
 * speeds in bytes a second.
 */
public interface OnTestSpeedListener {
	void onTestStart();

	void onConnectSucceed(int responseCode, long costTime);

	/**
	 * speed is bytes a second: 512000 bytes read in 2000 ms gives 256000.
	 */
	void onReading(long readingSize, long costTime, long speed);

	void onTestOver(long readingSize, long costTime, long speed);

	void onTestError(Throwable throwable);

	void onCancelled();
}
