/*
 * A RelativeLayout-based update dialog that is built entirely in code. It has a title with a
 * version label beside it, a message body, and a footer slot that switches between two panes: one
 * with confirm and cancel buttons, and one with a download label, a percentage label, a progress
 * bar and a hide button. Drawables and strings are looked up by name in the host package while the
 * view is built, and a missing one aborts construction with IllegalArgumentException. Progress can
 * be set on the UI thread with setProgress, or from any thread with setProgressAsync, which goes
 * through a Handler that holds the view weakly.
 */
package com.calvatix.update.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvatix.layout.CalvatixLayout;

import java.lang.ref.WeakReference;

/**
 * 程序更新View
 * 
 */
public class UpdateView extends RelativeLayout {
	/**
	 * All of these are assigned in init, which every constructor calls; the public setters and
	 * show methods dereference them without further checks.
	 */
	private TextView title, content, version, notifyTv, progressTv;
	private Button confirmBtn, cancelBtn, hideButton;
	private RelativeLayout buttonLinear, progressLinear;
	private ProgressBar progressBar;

	/**
	 * Each name is resolved at runtime with getIdentifier against the host package, so renaming a
	 * constant requires renaming the matching resource as well.
	 */
	private final String RESOURCE_UPDATE_DIALOG_BG = "calvatix_update_dialog_bg",
			RESOURCE_UPDATE_BUTTON_BG = "calvatix_update_button_bg",
			RESOURCE_UPDATE_PROGRESS_BG = "calvatix_update_progress_bg",
			RESOURCE_TITLE_CONTENT = "calvatix_update_title_content_string",
			RESOURCE_CONFIRM_BUTTON_CONTENT = "calvatix_update_confirm_button_content_string",
			RESOURCE_HIDE_CONTENT = "calvatix_update_hide_content_string",
			RESOURCE_CANCEL_BUTTON_CONTENT = "calvatix_update_cancel_button_content_string",
			RESOURCE_DOWNLOAD_CONTENT = "calvatix_update_download_content_string";
	public static final String RESOURCE_SYSTEM_TITLE_CONTENT = "calvatix_update_title_content_system_string";

	/**
	 * The handler is created while the view is being constructed, so it is bound to the Looper of
	 * the constructing thread; setProgressAsync delivers its updates on that thread.
	 */
	private UVHandler handler = new UVHandler(this);

	/**
	 * All three constructors let the superclass handle the attributes and then build the same
	 * child tree through init.
	 */
	public UpdateView(Context context) {
		super(context);
		init(context);
	}

	public UpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UpdateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Builds the whole dialog in code. It throws IllegalArgumentException as soon as any required
	 * drawable or string resource is missing from the host package. Sizes and margins are passed
	 * through CalvatixLayout rather than used as raw pixels.
	 */
	private void init(Context context) {
		// 1.添加背景图片
		int updateDialogBgResource = getResourceId(context,
				RESOURCE_UPDATE_DIALOG_BG, "drawable");
		// getResourceId returns 0 when no resource of that name and type exists, which is the
		// signal every check in init uses.
		if (updateDialogBgResource == 0)
			throw new IllegalArgumentException(
					"the resource of update dialog background is not found, you need add a resource named "
							+ RESOURCE_UPDATE_DIALOG_BG + " in drawable folder.");
		setBackgroundResource(updateDialogBgResource);

		// 2.添加标题
		CalvatixLayout layout = CalvatixLayout.getInstance(context);
		title = new TextView(context);
		title.setTextColor(0xccffffff);
		// The size is applied with COMPLEX_UNIT_PX, so the value from CalvatixLayout is used as
		// final pixels and is not scaled by density a second time.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(36));
		int updateTitleContentResource = getResourceId(context, RESOURCE_TITLE_CONTENT, "string");
		if (updateTitleContentResource == 0) {
			throw new IllegalArgumentException("the resource of update dialog title is not found, you need add a resource named "
					+ RESOURCE_TITLE_CONTENT + " in strings.xml");
		}
		title.setText(context.getString(updateTitleContentResource));
		// This id anchors the version label (ALIGN_BOTTOM, RIGHT_OF) and the divider below
		// (BELOW), so changing it means updating those rules too.
		title.setId(0x3e9);
		LayoutParams params1 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(ALIGN_PARENT_TOP);
		params1.addRule(ALIGN_PARENT_LEFT);
		params1.leftMargin = layout.getNumberWidth(46);
		params1.topMargin = layout.getNumberHeight(22);
		addView(title, params1);

		// 3.添加版本号
		version = new TextView(context);
		version.setId(0x457);
		version.setTextColor(0xccffffff);
		version.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(32));
		LayoutParams versionParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This places the version text just after the title and lines up their bottom edges.
		versionParams.addRule(ALIGN_BOTTOM, 0x3e9);
		versionParams.addRule(RIGHT_OF, 0x3e9);
		versionParams.leftMargin = layout.getNumberWidth(5);
		versionParams.rightMargin = layout.getNumberHeight(10);
		versionParams.bottomMargin = layout.getNumberHeight(2);
		addView(version, versionParams);

		// 4.添加线条 分割标题和内容
		View line2 = new View(context);
		line2.setBackgroundColor(0x4cffffff);
		// This id is the anchor that the content text is placed below.
		line2.setId(0x3f0);
		LayoutParams params11 = new LayoutParams(LayoutParams.FILL_PARENT,
				layout.getNumberHeight(4));
		params11.addRule(ALIGN_PARENT_LEFT);
		params11.addRule(BELOW, 0x3e9);
		params11.leftMargin = layout.getNumberWidth(2);
		params11.topMargin = layout.getNumberHeight(18);
		params11.rightMargin = layout.getNumberWidth(2);
		addView(line2, params11);

		// 5.添加内容
		content = new TextView(context);
		content.setTextColor(0xccffffff);
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(26));
		// This id anchors the lower divider, which in turn anchors both footer panes.
		content.setId(0x3ea);
		LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params2.addRule(ALIGN_PARENT_LEFT);
		params2.addRule(BELOW, 0x3f0);
		params2.leftMargin = layout.getNumberWidth(46);
		params2.topMargin = layout.getNumberHeight(20);
		params2.rightMargin = layout.getNumberWidth(46);
		addView(content, params2);

		// 6.添加线条 分割内容和按钮
		View line = new View(context);
		line.setBackgroundColor(0x33ffffff);
		line.setId(0x3eb);
		LayoutParams params3 = new LayoutParams(layout.getNumberWidth(560),
				1);
		params3.addRule(CENTER_HORIZONTAL);
		params3.addRule(BELOW, 0x3ea);
		params3.topMargin = layout.getNumberHeight(22);
		addView(line, params3);

		// 7.添加按钮所在的RelativeLayout
		buttonLinear = new RelativeLayout(context);
		LayoutParams params4 = new LayoutParams(
				layout.getNumberWidth(580),
				layout.getNumberHeight(180));
		params4.addRule(CENTER_HORIZONTAL);
		// Both panes use the same BELOW rule and occupy the same slot, so only one of them is ever
		// visible at a time.
		params4.addRule(BELOW, 0x3eb);
		addView(buttonLinear, params4);

		// 8.添加进度条所在的RelativeLayout
		progressLinear = new RelativeLayout(context);
		// The progress pane starts hidden; showProgressLinear swaps it in.
		progressLinear.setVisibility(View.GONE);
		LayoutParams params5 = new LayoutParams(
				layout.getNumberWidth(562),
				layout.getNumberHeight(180));
		params5.addRule(CENTER_HORIZONTAL);
		params5.addRule(BELOW, 0x3eb);
		addView(progressLinear, params5);
		
		// 9.添加"立即更新"按钮
		int updateButtonBgResource = getResourceId(context,
				RESOURCE_UPDATE_BUTTON_BG, "drawable");
		// This single background is reused by the confirm, cancel and hide buttons.
		if(updateButtonBgResource == 0)
			throw new IllegalArgumentException(
					"the resource of update button background is not found, you need add a resource named "
							+ RESOURCE_UPDATE_BUTTON_BG + " in drawable folder.");
		confirmBtn = new Button(context);
		confirmBtn.setTextColor(0xccffffff);
		confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(30));
		int updateConfirmButtonContentResource = getResourceId(context, RESOURCE_CONFIRM_BUTTON_CONTENT, "string");
		if(updateConfirmButtonContentResource == 0){
			throw new IllegalArgumentException(
					"the resource of update confirm button content is not found, you need add a resource named "
							+ RESOURCE_CONFIRM_BUTTON_CONTENT + " in strings.xml");
		}
		confirmBtn.setText(context.getString(updateConfirmButtonContentResource));
		confirmBtn.setBackgroundResource(updateButtonBgResource);
		// This id is the anchor the cancel button is placed below. Rules only resolve against
		// siblings, and both buttons share buttonLinear.
		confirmBtn.setId(0x3ec);
		LayoutParams params6 = new LayoutParams(
				layout.getNumberWidth(580),
				layout.getNumberHeight(80));
		params6.addRule(CENTER_HORIZONTAL);
		buttonLinear.addView(confirmBtn, params6);

		// 10.添加"取消"按钮
		cancelBtn = new Button(context);
		cancelBtn.setTextColor(0xccffffff);
		cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(30));
		int updateCancelButtonContentResource = getResourceId(context, RESOURCE_CANCEL_BUTTON_CONTENT, "string");
		if(updateCancelButtonContentResource == 0){
			throw new IllegalArgumentException(
					"the resource of update cancel button content is not found, you need add a resource named "
							+ RESOURCE_CANCEL_BUTTON_CONTENT + " in strings.xml");
		}
		cancelBtn.setText(context.getString(updateCancelButtonContentResource));
		cancelBtn.setBackgroundResource(updateButtonBgResource);
		LayoutParams params7 = new LayoutParams(
				layout.getNumberWidth(580),
				layout.getNumberHeight(80));
		params7.addRule(BELOW, 0x3ec);
		params7.addRule(CENTER_HORIZONTAL);
		params7.topMargin = layout.getNumberHeight(10);
		buttonLinear.addView(cancelBtn, params7);

		// 11.添加进度条左上角的下载提示
		notifyTv = new TextView(context);
		notifyTv.setTextColor(0xccffffff);
		notifyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(24));
		int updateDownloadContentResource = getResourceId(context, RESOURCE_DOWNLOAD_CONTENT, "string");
		if(updateDownloadContentResource == 0){
			throw new IllegalArgumentException(
					"the resource of update download title is not found, you need add a resource named "
							+ RESOURCE_DOWNLOAD_CONTENT + " in strings.xml");
		}
		notifyTv.setText(context.getString(updateDownloadContentResource));
		// This id is the anchor the progress bar is placed below inside progressLinear.
		notifyTv.setId(0x3ed);
		LayoutParams params8 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params8.addRule(ALIGN_PARENT_LEFT);
		params8.addRule(ALIGN_PARENT_TOP);
		params8.topMargin = layout.getNumberHeight(20);
		progressLinear.addView(notifyTv, params8);
		
		// 12.添加进度条右上角的百分比
		progressTv = new TextView(context);
		progressTv.setTextColor(0xb2ffffff);
		progressTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(22));
		// The starting text matches the bar's initial progress of 0.
		progressTv.setText("0%");
		LayoutParams params9 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params9.addRule(ALIGN_PARENT_RIGHT);
		params9.addRule(ALIGN_PARENT_TOP);
		params9.topMargin = layout.getNumberHeight(20);
		progressLinear.addView(progressTv, params9);
		
		// 13.添加进度条
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		int updateProgressBgResource = getResourceId(context,
				RESOURCE_UPDATE_PROGRESS_BG, "drawable");
		if (updateProgressBgResource == 0)
			throw new IllegalArgumentException(
					"the resource of update progress background is not found, you need add a resource named "
							+ RESOURCE_UPDATE_PROGRESS_BG + " in drawable folder.");
		Drawable d = getResources().getDrawable(updateProgressBgResource);
		// The top-level drawable is not clipped. If it is a LayerDrawable, tileify decides
		// clipping per layer from each layer's id.
		d = tileify(d, false, new Rect(0, 0, layout.getNumberWidth(562), 
				layout.getNumberHeight(22)));
		progressBar.setProgressDrawable(d);
		// A maximum of 100 matches the 0..100 clamp in setProgress, so the percentage text and the
		// bar fill always agree.
		progressBar.setMax(100);
		progressBar.setProgress(0);
		// This id is the anchor the hide button is placed below.
		progressBar.setId(10000);
		LayoutParams params10 = new LayoutParams(
				layout.getNumberWidth(562),
				layout.getNumberHeight(22));
		params10.addRule(CENTER_HORIZONTAL);
		params10.addRule(BELOW, 0x3ed);
		params10.topMargin = layout.getNumberHeight(8);
		progressLinear.addView(progressBar, params10);
		
		// 14.添加"隐藏"按钮
		hideButton = new Button(context);
		hideButton.setTextColor(0xccffffff);
		hideButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontSize(30));
		int hide_resource = getResourceId(context, RESOURCE_HIDE_CONTENT, "string");
		if (hide_resource == 0) {
			throw new IllegalArgumentException(
					"the resource of update hide button content is not found, you need add a resource named "
							+ RESOURCE_HIDE_CONTENT
							+ " in strings.xml");
		}
		hideButton.setText(context.getString(hide_resource));
		hideButton.setBackgroundResource(updateButtonBgResource);
		hideButton.setId(10001);
		LayoutParams params12 = new LayoutParams(layout.getNumberWidth(580),
				layout.getNumberHeight(80));
		params12.addRule(BELOW, 10000);
		params12.topMargin = layout.getNumberHeight(20);
		params12.addRule(CENTER_HORIZONTAL);
		progressLinear.addView(hideButton, params12);
	}
	
	/**
	 * 忽略取消按钮
	 */
	public void ignoreCancelBtn(){
		// With the cancel button gone, CENTER_IN_PARENT also centers the confirm button vertically
		// in the 180-unit-high pane; the existing CENTER_HORIZONTAL rule stays in place.
		if(cancelBtn != null)
			cancelBtn.setVisibility(View.GONE);
		LayoutParams params = (LayoutParams)confirmBtn.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		confirmBtn.setLayoutParams(params);
	}
	
	/**
	 * 忽略隐藏按钮
	 */
	public void ignoreHideBtn(){
		if(hideButton != null)
			hideButton.setVisibility(View.GONE);
		
		// Both top margins are raised from 20 to 60 design units, which pushes the labels and the
		// bar below them down into the space the hidden button leaves.
		LayoutParams params = (LayoutParams)notifyTv.getLayoutParams();
		params.topMargin = CalvatixLayout.getInstance(getContext()).getNumberHeight(60);
		notifyTv.setLayoutParams(params);
		
		LayoutParams params2 = (LayoutParams)progressTv.getLayoutParams();
		params2.topMargin = CalvatixLayout.getInstance(getContext()).getNumberHeight(60);
		progressTv.setLayoutParams(params2);
	}
	
	/**
	 * 设置隐藏对话框按钮的监听
	 * @param l
	 */
	public void setOnHideBtnListener(View.OnClickListener l){
		// Each of these setters replaces any listener previously set on that button.
		hideButton.setOnClickListener(l);
	}
	
	/**
	 * 设置"立即更新"按钮的监听器
	 * 
	 * @param l
	 */
	public void setOnConfirmBtnListener(View.OnClickListener l) {
		confirmBtn.setOnClickListener(l);
	}

	/**
	 * 设置"取消"按钮的监听
	 * 
	 * @param l
	 */
	public void setOnCancelBtnListener(View.OnClickListener l) {
		cancelBtn.setOnClickListener(l);
	}

	/**
	 * 设置内容
	 * 
	 * @param msg
	 */
	public void setContent(String msg) {
		content.setText(msg);
	}
	
	/**
	 * 设置版本号
	 * 
	 * @param vs
	 */
	public void setVersion(String vs){
		version.setText(vs);
	}
	
	/**
	 * This overwrites the title text loaded from resources in init.
	 */
	public void setTitleTv(String vs){
		title.setText(vs);
	}

	/**
	 * 异步的更新进度条
	 * 
	 * @param progress
	 */
	public void setProgressAsync(int progress) {
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(
					UVHandler.MSG_UPDATE_PROGRESS, progress, 0));
	}

	/**
	 * 同步的更新进度条
	 * 
	 */
	public void setProgress(int progress) {
		// Out-of-range values are clamped rather than rejected. For example, 150 becomes 100 and
		// -5 becomes 0.
		if (progress < 0)
			progress = 0;
		if (progress > 100)
			progress = 100;
		if (progressTv != null){
			progressTv.setText(progress + "%");
		}
		if (progressBar != null)
			progressBar.setProgress(progress);
	}

	/**
	 * 显示进度条的布局（同时隐藏按钮的布局）
	 */
	public void showProgressLinear() {
		buttonLinear.setVisibility(View.GONE);
		progressLinear.setVisibility(View.VISIBLE);
		// Focus moves to the hide button so that key focus lands inside the pane that has just
		// become visible.
		hideButton.requestFocus();
	}
	
	/**
	 * 显示按钮的布局（同时隐藏进度条的布局）
	 */
	public void showButtonLinear() {
		// This does not move focus; callers can follow it with requestConfirmBtnFocus.
		buttonLinear.setVisibility(View.VISIBLE);
		progressLinear.setVisibility(View.GONE);
	}
	
	/**
	 * 让"立即更新"按钮获取焦点
	 */
	public void requestConfirmBtnFocus(){
		confirmBtn.requestFocus();
	}

	/**
	 * 根据资源名称和资源所在目录获取资源id
	 * 
	 * @param context
	 * @param name
	 *            资源名称
	 * @param defType
	 *            资源目录
	 * @return
	 */
	public static int getResourceId(Context context, String name, String defType) {
		// A null context yields 0, the same value as a missing resource.
		if(context == null)
			return 0;
		return context.getResources().getIdentifier(name, defType,
				context.getPackageName());
	}

	/**
	 * Converts a drawable to a tiled version of itself. It will recursively
	 * traverse layer drawables.
	 * 
	 * @param drawable
	 *            The drawable to tile.
	 * @param clip
	 *            Indicates whether a clip drawable will be created for
	 *            tileable.
	 */
	public static Drawable tileify(Drawable drawable, boolean clip, Rect bounds) {
		// A LayerDrawable is rebuilt layer by layer. Only layers whose id is progress or
		// secondaryProgress get clip=true, so those layers grow from the left as the level
		// changes, while the background layer is drawn in full.
		if (drawable instanceof LayerDrawable) {
			LayerDrawable background = (LayerDrawable) drawable;
			final int N = background.getNumberOfLayers();
			Drawable[] outDrawables = new Drawable[N];

			for (int i = 0; i < N; i++) {
				int id = background.getId(i);
				outDrawables[i] = tileify(background.getDrawable(i),
						(id == android.R.id.progress || id == android.R.id.secondaryProgress), bounds);
			}

			// The new LayerDrawable keeps the original layer order.
			LayerDrawable newBg = new LayerDrawable(outDrawables);

			for (int i = 0; i < N; i++) {
				// Ids are copied back so that ProgressBar can still find the progress layers by
				// id.
				newBg.setId(i, background.getId(i));
			}

			return newBg;
		} else if (drawable instanceof BitmapDrawable) {
			final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
			// The scale factors stretch the bitmap to exactly the given bounds. For example, a
			// 10x22 bitmap with 562x22 bounds gives scaleWidth 56.2 and scaleHeight 1.0.
			float scaleWidth = bounds.width()
					/ (float) tileBitmap.getWidth();
			float scaleHeight = bounds.height()
					/ (float) tileBitmap.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizeBitmap = null;
			// If scaling throws, including an Error such as running out of memory, resizeBitmap
			// stays null and the unscaled bitmap is used instead.
			try{
				resizeBitmap = Bitmap.createBitmap(tileBitmap, 0, 0,
						tileBitmap.getWidth(), tileBitmap.getHeight(), matrix,
						true);
			}catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
			if (resizeBitmap == null) {
				resizeBitmap = tileBitmap;
			}
			// The corner radius is 5 raw pixels. It is not scaled through CalvatixLayout.
			final int roundDis = 5;
			// This array holds eight values, an x and a y radius for each of the four corners, and
			// there is no inner rectangle.
			float[] outerR = new float[] { roundDis, roundDis, roundDis,
					roundDis, roundDis, roundDis, roundDis, roundDis };
			RoundRectShape rr = new RoundRectShape(outerR, null, null);
			ShapeDrawable tileDrawable = new ShapeDrawable(rr);

			// The bitmap repeats horizontally and clamps vertically. Since it has already been
			// scaled to the bounds, repetition only appears if the shape is drawn wider than those
			// bounds.
			final BitmapShader bitmapShader = new BitmapShader(resizeBitmap,
					Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);

			tileDrawable.getPaint().setShader(bitmapShader);
			if (clip) {
				// ClipDrawable reveals a left-anchored fraction of the shape based on its level
				// (0..10000), which ProgressBar sets from the progress. A level of 5000 shows the
				// left half.
				return new ClipDrawable(tileDrawable, Gravity.LEFT,
						ClipDrawable.HORIZONTAL);
			} else {
				return tileDrawable;
			}
		}

		// Any other drawable type is returned unchanged, without scaling or rounding.
		return drawable;
	}

	public static class UVHandler extends Handler {
		static final int MSG_UPDATE_PROGRESS = 1;

		/**
		 * The weak reference lets a view that has been dropped be collected even while progress
		 * messages are still queued.
		 */
		private final WeakReference<UpdateView> mOwner;

		public UVHandler(UpdateView owner) {
			mOwner = new WeakReference<UpdateView>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			UpdateView uv = mOwner.get();
			// A message that arrives after the view has been collected is discarded.
			if (uv == null)
				return;
			// Message codes other than MSG_UPDATE_PROGRESS are ignored.
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				uv.setProgress(msg.arg1);
				break;
			}
		}
	}
}
