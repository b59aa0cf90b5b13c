package com.calvatix.update;

import android.app.Dialog;
import android.view.View;

import com.calvatix.update.bean.CalvatixUpdateBean;

/**
 * Hooks that let a caller supply its own update dialog and progress display.
 */
@SuppressWarnings("unused")
public interface ICalvatixUserDefine {


	/**
	 * 获取点击确认的view
	 */
	View getConfirmView();

	Dialog getCanUpdateDialog(CalvatixUpdateBean sub);

	/**
	 * 显示相关的进度条
	 */
	void showProgress();

	/**
	 * 进度 回调
	 * @param progress 当前进度
	 * @param total    总进度
	 */
	void setProgress(long progress, long total);

	/**
	 * Reported through CalvatixUpdateManager.getDialogShow.
	 */
	boolean getDialogShow();

	void showLatestDialog(CalvatixUpdateBean calvatixUpdateBean);

	void hideConfirmBtn();
}
