/*
 * Builds a GET address by appending URL-encoded params, then reads the whole body as UTF-8 through
 * HttpURLConnection with 10-second connect and read timeouts. TaskRunnable is the shown caller;
 * any exception thrown here becomes an onError reason there.
 */
package com.calvatix.update.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetAccess {

	/**
	 * GETs the url with the params as its query and returns the body; a status other than 200
	 * is an IOException.
	 */
	public String getToGetResponse(String url, Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder(url);
		if (params != null) {
			char separator = url.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, String> entry : params.entrySet()) {
				query.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				separator = '&';
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(query.toString()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Any other code, including redirects and other 2xx answers, is an error; the
				// message shows the url without the appended params.
				throw new IOException("GET " + url + " answered " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs whether reading succeeds or throws, so the connection is released on both
			// paths.
			conn.disconnect();
		}
	}
}
