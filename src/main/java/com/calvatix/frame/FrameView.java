/*
 * A screen unit whose content view is built once by onViewCreated, added to a parent by attach and
 * removed by detach, with the instance kept for reuse. FrameManager drives these calls and the
 * event hooks, which do nothing or return false here.
 */
package com.calvatix.frame;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class FrameView {
    
    private Activity mActivity;
    private ViewGroup mParent;
    private Bundle mArgument;
    private View mContent;
    private FrameManager mFrameManager;
    private final String TAG = "FrameView";
    
    public FrameView(Activity activity) {
        mActivity = activity;
    }
    
    public Activity getActivity() {
        return mActivity;
    }
    
    protected View getContent() {
        return mContent;
    }
    
    public boolean requestFocus() {
        return mContent != null ? mContent.requestFocus() : false;
    }
    
    protected View onViewCreated(LayoutInflater inflater, ViewGroup viewParent) 
    {return null;}
    
    protected FrameManager getFrameManager() {
        return mFrameManager;
    }
    
    protected void setFrameManager(FrameManager manager) {
        mFrameManager = manager;
    }
    
    protected void onResume() {}
    protected void onPause() {}
    protected void onDetach() {}
    protected boolean dispatchKeyEvent(KeyEvent event) {return false;}
    protected boolean onBackPressed(){return false;}
    protected void onSaveInstanceState(Bundle state) {}
    protected void onRestoreInstanceState(Bundle state) {}
    
    protected Bundle getArgument(){return mArgument;}
    
    
    /**
     * The argument is replaced on every attach; with a null parent nothing is created or added,
     * and clearing the animation lets the content start without a leftover one.
     */
    protected void attach(ViewGroup parent, Bundle argument) {

        mParent = parent;
        mArgument = argument;
        if (mParent != null) {
            if (mContent == null) {
                mContent = onViewCreated(LayoutInflater.from(mActivity), parent);
            }
            
            if (mContent != null) {
                // Content must have no parent here, since addView rejects a child that already has
                // one; detach removes it first.
                mParent.addView(mContent);
            }
        }

        if (mContent != null) {
            mContent.clearAnimation();
        }
    }
    
    protected void clearArgument() {
        mArgument = null;
    }
    
    protected boolean dispatchTouchEvent(MotionEvent event){
        return false;
    }
    
    /**
     * Builds content ahead of attach; before any attach mParent is null, so inflation gets no
     * parent.
     */
    public void preLayout(FrameManager manager) {
        mFrameManager = manager;
        if (mContent == null) {
            mContent = onViewCreated(mActivity.getLayoutInflater(), mParent);
        }
    }
    
    /**
     * mContent is kept, so the next attach re-adds the same view; onDetach runs even when nothing
     * was removed.
     */
    protected void detach() {
        if (mContent != null && mParent != null) {
           mParent.removeView(mContent); 
        }
  
        onDetach();
    }
}
