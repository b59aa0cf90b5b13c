package com.calvatix.tool.testspeed;

/**
 * One step of a speed test: a connect result, a reading sample, the final result or an error.
 */
public class ContentProvider {
	/**
	 * Which fields mean anything depends on the step; those not set keep 0 or null.
	 */
	private int responseCode;
	private long costTime;
	private long readingSize;
	private long speed;
	private Throwable throwable;
	/**
	 * Public and without accessors, unlike the other fields; it starts as false.
	 */
	public boolean isFinished;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public long getCostTime() {
		return costTime;
	}

	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

	public long getReadingSize() {
		return readingSize;
	}

	public void setReadingSize(long readingSize) {
		this.readingSize = readingSize;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
