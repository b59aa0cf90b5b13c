/*
 * Shows FrameView screens one at a time inside one container. Instances are created lazily by
 * onInitFrameView and cached by class name, and a stack records the visit order. Going forward
 * pushes the target and switches to it; finish and back pop the top and show the new top. mResumed
 * mirrors the activity's resumed state so that switches pause and resume views correctly.
 */
package com.calvatix.frame;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.HashMap;
import java.util.Stack;

public class FrameManager {
	private HashMap<String, FrameView> mViews = null;
	private ViewGroup mContainer = null;
	private FrameView mCurrentView = null;
	private boolean mResumed = false;

	private Stack<FrameView> mViewStack;

	public FrameManager(ViewGroup group) {
		mContainer = group;
		mViews = new HashMap<String, FrameView>();
		mViewStack = new Stack<FrameView>();
	}

	public FrameView getCurrentFrame() {
		return mCurrentView;
	}

	private boolean getAnimationEnd(View view) {
		if (view != null) {
			Animation animation = view.getAnimation();
			if (animation != null) {
				return animation.hasEnded();
			}
		}

		return true;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (mCurrentView != null && outState != null) {
			outState.putSerializable("current_frame", mCurrentView.getClass());

			if (mViewStack != null) {
				String[] names = new String[mViewStack.size()];
				for (int i = 0; i < mViewStack.size(); i++) {
					FrameView view = mViewStack.get(i);
					if (view != null) {
						names[i] = view.getClass().getName();
					}
				}

				outState.putStringArray("current_stack", names);
			}
		}

		if (mCurrentView != null) {
			mCurrentView.onSaveInstanceState(outState);
		}
	}

	public void onRestoreInstanceState(Bundle saveState) {
		if (saveState != null) {
			Class<?> to = (Class<?>) saveState.getSerializable("current_frame");
			if (to != null) {
				// switchViewWith pushes the restored view; the stack is then cleared and rebuilt
				// from the saved names, so it matches the saved order.
				switchView(to, null, null, false);
				String[] arrays = saveState.getStringArray("current_stack");
				if (arrays != null && arrays.length > 0) {
					mViewStack.clear();
					for (int i = 0; i < arrays.length; i++) {
						String name = arrays[i];
						FrameView view = getFrameView(name);
						mViewStack.push(view);
					}
				}
			}

			if (mCurrentView != null) {
				mCurrentView.onRestoreInstanceState(saveState);
			}
		}
	}

	/**
	 * getAnimationEnd is true with no view or no animation, so keys are consumed without reaching
	 * the view only while the content is still animating.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		return mCurrentView != null
				&& (!getAnimationEnd(mCurrentView.getContent()) || mCurrentView
						.dispatchKeyEvent(event));
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (mCurrentView != null) {
			return mCurrentView.dispatchTouchEvent(event);
		}

		return false;
	}

	/**
	 * The old view is animated out, paused if resumed, and detached before the new one is
	 * attached, so the old content leaves the container before the new content is added.
	 */
	private void switchView(FrameView view, Bundle argument, FrameInfo info) {
		if (view != mCurrentView && view != null) {
			if (mCurrentView != null) {
				if (info != null && info.mOutAnimation != null
						&& mCurrentView.getContent() != null) {
					mCurrentView.getContent().startAnimation(info.mOutAnimation);
				}

				if (mResumed) {
					mCurrentView.onPause();
				}

				mCurrentView.detach();

				if (mCurrentView.getContent() != null) {
					mCurrentView.getContent().clearFocus();
				}
			}

			mCurrentView = view;
			mCurrentView.attach(mContainer, argument);

			if (mResumed) {
				mCurrentView.onResume();
				mCurrentView.clearArgument();
			}

			if (info != null && info.mInAnimation != null
					&& mCurrentView.getContent() != null) {
				mCurrentView.getContent().startAnimation(info.mInAnimation);
			}
		}
	}

	/**
	 * Does nothing if no instance can be created or the target is already current; otherwise it
	 * pushes even a view deeper in the stack, so A then B then A gives stack [A, B, A].
	 */
	public void switchViewWith(Class<?> t, Bundle argument, FrameInfo info) {
		FrameView to = getFrameView(t.getName());
		if (to != null && to != mCurrentView) {
			mViewStack.add(to);
			switchView(to, argument, info);
		}
	}

	public void switchView(Class<?> t, Bundle argument, FrameInfo info,
			boolean reCreate) {

		if (reCreate) {
			// Dropping the cached instance makes getFrameView create a fresh one.
			mViews.remove(t.getName());
		}

		switchViewWith(t, argument, info);
	}

	public void onResume() {
		mResumed = true;

		if (mCurrentView != null) {
			mCurrentView.onResume();
		}
	}

	public void onPause() {
		if (mCurrentView != null) {
			mCurrentView.onPause();
		}

		mResumed = false;
	}

	public boolean onBackPressed() {
		return mCurrentView != null
				&& (mCurrentView.onBackPressed() || finish(null));
	}

	/**
	 * Pops the top and shows the new top. With stack [A, B] it pops B and shows A; with [A] it
	 * pops A, leaves the current view shown and returns false, so the activity handles back.
	 */
	public boolean finish(FrameInfo info) {
		if (mViewStack != null && mViewStack.size() > 0) {
			mViewStack.pop();
			if (mViewStack.size() > 0) {
				FrameView lastOne = mViewStack.lastElement();
				if (lastOne != null) {
					switchView(lastOne, null, info);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A null result from onInitFrameView is stored but still counts as missing, so creation is
	 * retried on the next lookup.
	 */
	private FrameView getFrameView(String classname) {
		FrameView exist = mViews.get(classname);
		if (exist == null) {
			exist = onInitFrameView(classname);
			mViews.put(classname, exist);

			if (exist != null) {
				exist.setFrameManager(this);
			}
		}

		return exist;
	}

	public FrameView onInitFrameView(String classname) {
		return null;
	}

	public void removeAllViews() {
		if (mViews != null) {
			mViews.clear();
		}

		if (mViewStack != null) {
			mViewStack.clear();
		}
	}

	/**
	 * Stack.remove drops only the first occurrence, so other stack entries of the same view
	 * remain.
	 */
	public void removeView(FrameView frameView) {
		if (frameView != null) {
			if (mViews != null) {
				mViews.remove(frameView.getClass().getName());
			}

			if (mViewStack != null) {
				mViewStack.remove(frameView);
			}
		}
	}

	public FrameView getStackLastElement() {
		return mViewStack != null && !mViewStack.isEmpty() ? mViewStack.lastElement() : null;
	}

	public static class FrameInfo {
		public Animation mInAnimation;
		public Animation mOutAnimation;
	}
}
