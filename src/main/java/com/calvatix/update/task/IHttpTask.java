package com.calvatix.update.task;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET request: its address and query, and how its answer is read.
 */
public interface IHttpTask<T> {

	T getResultJsonObject(String json);

	String getHttpUrl();

	void setHttpUrl(String url);

	/**
	 * setParams takes a HashMap while getParams hands back any Map; NetAccess treats a null map as
	 * no query.
	 */
	void setParams(HashMap<String, String> httpMaps);

	Map<String, String> getParams();
}
