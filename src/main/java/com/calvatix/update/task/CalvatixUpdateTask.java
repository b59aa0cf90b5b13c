/*
 * Turns the JSON body of an update check into a CalvatixUpdateBean and holds the URL and query
 * parameters that an IHttpTask caller reads. The URL starts as Config.UPDATE_URL. Parameters live
 * in one map that setParams replaces and addParam fills.
 */
package com.calvatix.update.task;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  <br> Title:沙发更新
 *  <br> Description: 默认使用沙发的url 参数
 */
public class CalvatixUpdateTask implements IHttpTask<CalvatixUpdateBean> {

	private String url = Config.UPDATE_URL;

	/**
	 * setParams swaps in the caller's own map, so later addParam calls write into that caller's
	 * map; passing null makes addParam throw NullPointerException.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	@Override
	public CalvatixUpdateBean getResultJsonObject(String json) {

		CalvatixUpdateBean calvatixUpdateBean = null;
		try {
			calvatixUpdateBean = new CalvatixUpdateBean();
			// Malformed JSON fails here, jumps to the outer catch and makes the whole method
			// return null.
			JSONObject jObj = new JSONObject(json);
			// isNull is true for both a missing key and a JSON null, so such fields keep the
			// bean's default. An error on these first two fields is not caught locally and
			// discards the whole bean.
			if (!jObj.isNull("version_name")) {
				calvatixUpdateBean.setVersionName(jObj.getString("version_name"));
			}
			if (!jObj.isNull("update_url")) {
				calvatixUpdateBean.setUpdateUrl(jObj.getString("update_url"));
			}
			// From here each field has its own try, so a wrong type such as "code":"abc" only logs
			// and leaves that field unset while the rest still parse.
			try {
				if (!jObj.isNull("code")) {
					calvatixUpdateBean.setVersionCode(jObj.getInt("code"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (!jObj.isNull("force")) {
					calvatixUpdateBean.setForce(jObj.getBoolean("force"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (!jObj.isNull("update_time")) {
					calvatixUpdateBean.setUpdateTime(jObj.getLong("update_time"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (!jObj.isNull("file_size")) {
					calvatixUpdateBean.setFileSize(jObj.getInt("file_size"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (!jObj.isNull("log")) {
					calvatixUpdateBean.setUpdateInfo(jObj.getString("log"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try  {
				if (!jObj.isNull("notify")) {
					calvatixUpdateBean.setNotifyUser(jObj.getBoolean("notify"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try  {
				if (!jObj.isNull("hash_md5")) {
					calvatixUpdateBean.setMd5(jObj.getString("hash_md5"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try  {
				if (!jObj.isNull("need_md5")) {
					calvatixUpdateBean.setNeedMd5(jObj.getBoolean("need_md5"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try  {
				if (!jObj.isNull("report_url")) {
					calvatixUpdateBean.setReportUrl(jObj.getString("report_url"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Null tells the caller that parsing failed.
			calvatixUpdateBean = null;
		}

		return calvatixUpdateBean;
	}

	@Override
	public String getHttpUrl() {
		return this.url;
	}

	@Override
	public void setHttpUrl(String url) {
		this.url = url;
	}

	@Override
	public void setParams(HashMap<String, String> httpMaps) {
		this.map = httpMaps;
	}

	@Override
	public Map<String, String> getParams() {
		return this.map;
	}

	/**
	 * Writes into whichever map is current, including one handed in through setParams.
	 */
	public void addParam(String key, String val) {
		this.map.put(key, val);
	}
}
