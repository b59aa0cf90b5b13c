/*
 * Measures the download speed of one URL on a background thread and reports each stage to an
 * OnTestSpeedListener. doInBackground opens a GET connection and publishes the connect time and
 * response code. On HTTP 200 it reads the body in 10 KB chunks, publishing an interim speed at
 * most once per interval and then a final total. onProgressUpdate runs on the main thread and
 * picks the listener callback from the fields set on each ContentProvider.
 */
package com.calvatix.tool.testspeed;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestSpeedTask extends AsyncTask<Void, ContentProvider, ContentProvider> {

	private OnTestSpeedListener listener = null;
	
	private String testUrl = null;
	/**
	 * Test length in milliseconds, measured from when the response code arrives.
	 */
	private long mMaxTimeMillis = 10000;
	private long mPerTimeMillis = 100;


	protected TestSpeedTask(String testUrl, long maxTimeMillis, long perTimeMillis, OnTestSpeedListener listener){
		this.testUrl = testUrl;
		this.mMaxTimeMillis = maxTimeMillis;
		this.mPerTimeMillis = perTimeMillis;
		this.listener = listener;
	}

	@Override
	protected ContentProvider doInBackground(Void... params) {

		if (isCancelled()){
			return null;
		}

		URL url;
		ContentProvider provider = null;

		InputStream inStream = null;
		HttpURLConnection conn = null;
		try {
			url = new URL(testUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);

			long beginTime = System.currentTimeMillis();
			conn.connect();
			// getResponseCode waits for the response headers, so the connect time also covers the
			// server's first reply.
			int responseCode = conn.getResponseCode();
			long connectOverTime = System.currentTimeMillis();
			//连接的时间
			ContentProvider mConnectProvider = new ContentProvider();
			mConnectProvider.setResponseCode(responseCode);
			mConnectProvider.setCostTime(connectOverTime - beginTime);
			publishProgress(mConnectProvider);

			// Any other code ends the test after the connect report, and the task returns null.
			if (responseCode == HttpURLConnection.HTTP_OK){
				inStream = conn.getInputStream();
				long sum = 0;
				long cost;
				long lastCost = 0;
				long cur;
				long last = 0;
				long size;

				byte[] buffer = new byte[10 * 1024];
				int len ;
				while ((len = inStream.read(buffer)) != -1) {

					if (isCancelled()){
						return null;
					}

					sum += len;
					cur = System.currentTimeMillis();
					// Past the limit, the loop stops early but still falls through to the final
					// report, so a long download ends with onTestOver rather than an error.
					if (cur - connectOverTime > mMaxTimeMillis){
						break;
					}

					// The first interval is timed from the end of connecting, and later ones from
					// the previous report.
					if (last == 0){
						cost = System.currentTimeMillis() - connectOverTime;
					}else {
						cost = System.currentTimeMillis() - last;
					}

					if (cost >= mPerTimeMillis){

						last = System.currentTimeMillis();

						//本次间隔内读取的字节数
						size = sum - lastCost;
						lastCost = sum;

						ContentProvider mReadingProvider = new ContentProvider();
						mReadingProvider.setReadingSize(sum);
						mReadingProvider.setCostTime(System.currentTimeMillis() - connectOverTime);
						// This is bytes per second for the interval: 51200 bytes read in 100 ms
						// gives 1000 * 51200 / 100 = 512000.
						mReadingProvider.setSpeed(1000 * size / cost);
						publishProgress(mReadingProvider);

					}
				}

				long endTime = System.currentTimeMillis();
				// The final time starts before connect, so unlike the interim times it includes
				// connecting.
				long diff = endTime - beginTime ;

				provider = new ContentProvider();
				provider.setReadingSize(sum);
				provider.setCostTime(diff);
				provider.setSpeed(1000 * sum / diff);
				provider.isFinished = true;
				publishProgress(provider);

			}

		}catch (Exception e) {
			//测试失败
			e.printStackTrace();
			// An exception or error is published as a provider carrying the throwable, and the
			// task then returns null.
			provider = null;
			ContentProvider mErrorProvider = new ContentProvider();
			mErrorProvider.setThrowable(e);
			publishProgress(mErrorProvider);

		}catch (Error e) {
			//测试失败
			e.printStackTrace();
			provider = null;
			ContentProvider mErrorProvider = new ContentProvider();
			mErrorProvider.setThrowable(e);
			publishProgress(mErrorProvider);

		}finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return provider;
	}

	@Override
	protected void onPreExecute() {
		if(listener!=null){
			listener.onTestStart();
		}
	}

	@Override
	protected void onPostExecute(ContentProvider result) {
	}
	
	@Override
	protected void onProgressUpdate(ContentProvider... values) {

		try {
			ContentProvider result = values[0];
			// The branches are tried in order: a positive response code goes to onConnectSucceed,
			// then a throwable to onTestError, then a finished provider to onTestOver, and
			// anything else to onReading.
			if(listener!=null && result != null){

				if (result.getResponseCode() > 0){
					listener.onConnectSucceed(result.getResponseCode(), result.getCostTime());
				}else if (result.getThrowable() != null){
					listener.onTestError(result.getThrowable());
				}else if (result.isFinished){
					listener.onTestOver(result.getReadingSize(), result.getCostTime(), result.getSpeed());
				}else {
					listener.onReading(result.getReadingSize(), result.getCostTime(), result.getSpeed());
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	protected void onCancelled(ContentProvider result) {
		if (listener!=null){
			listener.onCancelled();
		}

	}
}
