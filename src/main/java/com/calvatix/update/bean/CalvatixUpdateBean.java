/*
 * Mutable holder with a getter and setter for most fields; updateTime and fileSize have setters
 * only, so no code here reads them back. The tests build it directly through setters and never
 * parse JSON.
 */
package com.calvatix.update.bean;

/**
 * What the update server says of the newest version, as CalvatixUpdateTask reads it from the JSON.
 */
public class CalvatixUpdateBean {
	private String versionName;
	private String updateUrl;
	/**
	 * An int code; SilentUpgradeTest expects beginUpgrade to refuse code 1 and accept code 2 with
	 * a usable APK, so this is the value the upgrade gate compares.
	 */
	private int versionCode;
	private boolean force;
	private long updateTime;
	/**
	 * An int, unlike the long updateTime, so a size beyond Integer.MAX_VALUE does not fit.
	 */
	private int fileSize;
	private String updateInfo;
	private boolean notifyUser;
	/**
	 * SilentUpgradeTest pairs this with needMd5: it sets needMd5 true exactly when it supplies a
	 * digest, expects a wrong one ("00") to make beginUpgrade refuse, and expects the APK's real
	 * lower-case hex digest to pass.
	 */
	private String md5;
	private boolean needMd5;
	private String reportUrl;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}

	public boolean isNotifyUser() {
		return notifyUser;
	}

	public void setNotifyUser(boolean notifyUser) {
		this.notifyUser = notifyUser;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public boolean isNeedMd5() {
		return needMd5;
	}

	public void setNeedMd5(boolean needMd5) {
		this.needMd5 = needMd5;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}
}
