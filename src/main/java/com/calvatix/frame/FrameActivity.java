/*
 * Forwards lifecycle, input, back and saved-state calls to the FrameManager from getFrameManager,
 * and falls back to the Activity's own handling when that manager is null or declines.
 * getFrameManager returns null here, so subclasses supply one.
 */
package com.calvatix.frame;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class FrameActivity extends Activity {
    
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    protected void onResume() {
        super.onResume();
        if (getFrameManager() != null) {
            getFrameManager().onResume();
        }
    }    
    
    protected void onPause() {
        super.onPause();
        if (getFrameManager() != null) {
            getFrameManager().onPause();
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (getFrameManager() != null) {
            result = getFrameManager().dispatchKeyEvent(event);
        }
        
        // Super still dispatches only when the manager did not consume the event, because ||
        // short-circuits.
        return result || super.dispatchKeyEvent(event);
    }
    
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        
        if (getFrameManager() != null) {
            result = getFrameManager().onTouchEvent(ev);
        }
        
        return result || super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void onBackPressed() {
        // The default back action, such as finishing the activity, runs only when the manager
        // reports that nothing was handled.
        if (getFrameManager() == null || !getFrameManager().onBackPressed()) {
            super.onBackPressed();
        }
    }
    
    /**
     * Super restores the view hierarchy first; then the manager rebuilds its current frame and
     * stack from the same bundle.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (getFrameManager() != null) {
            getFrameManager().onRestoreInstanceState(savedInstanceState);
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getFrameManager() != null) {
            getFrameManager().onSaveInstanceState(outState);
        }
    }
    
    protected FrameManager getFrameManager() {
        return null;
    }

}
