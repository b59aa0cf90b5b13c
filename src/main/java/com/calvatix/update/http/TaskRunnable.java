package com.calvatix.update.http;

import com.calvatix.update.task.IHttpTask;

/**
 * Runs a task's GET and hands what its getResultJsonObject makes of the body to the callback.
 */
public class TaskRunnable implements Runnable {
	private final IHttpCallback mCallback;
	private final IHttpTask<?> mTask;

	public TaskRunnable(IHttpCallback callback, IHttpTask<?> task) {
		mCallback = callback;
		mTask = task;
	}

	@Override
	public void run() {
		String body;
		// Any exception, not only an IOException, goes to onError as its toString, and onGetData
		// is then skipped.
		try {
			body = new NetAccess().getToGetResponse(mTask.getHttpUrl(), mTask.getParams());
		} catch (Exception e) {
			mCallback.onError(String.valueOf(e));
			return;
		}
		// Outside the try: an exception from getResultJsonObject or onGetData leaves run without
		// reaching onError.
		mCallback.onGetData(mTask.getResultJsonObject(body));
	}
}
