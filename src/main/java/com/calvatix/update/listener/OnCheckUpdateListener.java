package com.calvatix.update.listener;

import com.calvatix.update.bean.CalvatixUpdateBean;

/**
 * Callers compare updateStatus against the numbers listed below; no constants for them are
 * declared.
 */
public interface OnCheckUpdateListener {

	/**
	 * @param updateStatus 0 newer, 1 none, 2 forced, 3 failed, 4 download begun, 5 package ready
	 */
	void onCheckUpdateComplete(int updateStatus, CalvatixUpdateBean sub);
}
