/*
 * Scales pixel sizes designed for a reference screen to the device's real screen. A lazily created
 * shared instance reads the display's pixel size and multiplies each dimension by the ratio of
 * real size to reference size, with a separate ratio for width and for height. The static compact
 * methods walk a view tree and rewrite margins, fixed widths and heights, padding and TextView
 * text size through that instance. They use either per-axis ratios or the width ratio for
 * everything. Each pass multiplies the current values again, so a tree should be compacted only
 * once.
 */
package com.calvatix.layout;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CalvatixLayout {
    /**
     * Created on the first getInstance call; later calls return it and ignore the context they are
     * given.
     */
    private static CalvatixLayout mSingleton;

    public float screenWidth = 1280f;
    public float screenHeight = 720f;
    /**
     * Field initializers run before the constructor, so the reference size starts as 1280 by 720
     * even though the constructor then overwrites screenWidth and screenHeight with the real
     * display size.
     */
    private float mStandardScreenWidth = screenWidth;
    private float mStandardScreenHeight = screenHeight;

    private CalvatixLayout(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static CalvatixLayout getInstance(Context c) {
        if (mSingleton == null)
            mSingleton = new CalvatixLayout(c);
        return mSingleton;
    }

    /**
     * Re-reads the screen size from the given context's display metrics.
     */
    public void resetContext(Context context) {
    	// Updates the sizes only once an instance exists, taking the metrics from the argument
    	// rather than from the context used at creation.
    	if(mSingleton != null) {
    		DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
    	}
    }
    
    /**
     * Replaces the reference size that every ratio divides by; a zero makes the float division
     * yield an infinite or NaN ratio, which then spreads into every scaled size.
     */
    public void setStandardedScreenPix(int argWidgetScreenWidth, int argWidgetScreenHeight) {
        mStandardScreenWidth = argWidgetScreenWidth;
        mStandardScreenHeight = argWidgetScreenHeight;
    }

    private float computeWidth(float number) {
        // Example: on a 1920-pixel-wide screen with the default 1280 reference the ratio is 1.5,
        // so 20 becomes 30.
        return computeSize(number, screenWidth / mStandardScreenWidth);
    }

    private float computeHeight(float number) {
        return computeSize(number, screenHeight / mStandardScreenHeight);
    }

    private float computeSize(float number, float ratio) {
        return number * ratio;
    }

    public float getNumberWidth(float number) {
        return computeWidth(number);
    }

    public int getNumberWidth(int number) {
        // The cast truncates toward zero: 15 at ratio 1.5 gives 22.5, returned as 22.
        return (int) computeWidth(number);
    }

    public int getNumberHeight(int number) {
        return (int) computeHeight(number);
    }

    public float getNumberHeight(float number) {
        return computeHeight(number);
    }

    public float getFontSize(float number) {
        // Text follows the height ratio, so on a 1280 by 1080 screen against 1280 by 720 a 24 px
        // font becomes 36 px while widths are unchanged.
        return computeHeight(number);
    }


    public float getScreenWidth() {
        return screenWidth;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    /**
     * The same ratio computeWidth applies, for callers that scale values themselves.
     */
    public float getWidthScale() {
        return screenWidth / mStandardScreenWidth;
    }

    public float getHeightScale() {
        return screenHeight / mStandardScreenHeight;
    }

    /**
     * Compact view and it's children
     */
    public static void compact(View _View) {
        // A null view is ignored; a ViewGroup is scaled before its children, and the recursion
        // reaches every descendant.
        if (_View != null) {
            if (_View instanceof ViewGroup) {
                compactView(_View);
                ViewGroup viewGroup = (ViewGroup) _View;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    compact(viewGroup.getChildAt(i));
                }
            } else {
                compactView(_View);
            }
        }
    }

    public static void compactWidth(View _View) {
        // Same walk as compact, but every view is scaled with the width ratio on both axes, which
        // keeps shapes proportional when the screen's aspect differs from the reference.
        if (_View != null) {
            if (_View instanceof ViewGroup) {
                compactViewByWidth(_View);
                ViewGroup viewGroup = (ViewGroup) _View;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    compactWidth(viewGroup.getChildAt(i));
                }
            } else {
                compactViewByWidth(_View);
            }
        }
    }

    /**
     * compact a single view
     */
    public static void compactView(View _View) {
        if (_View != null) {
            ViewGroup.LayoutParams lp = _View.getLayoutParams();
            // Margins are scaled only for params that carry them; left and right use the width
            // ratio, top and bottom the height ratio.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).leftMargin = getInstance(_View.getContext()).getNumberWidth(((ViewGroup.MarginLayoutParams) lp).leftMargin);
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = getInstance(_View.getContext()).getNumberWidth(((ViewGroup.MarginLayoutParams) lp).rightMargin);
                ((ViewGroup.MarginLayoutParams) lp).topMargin = getInstance(_View.getContext()).getNumberHeight(((ViewGroup.MarginLayoutParams) lp).topMargin);
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = getInstance(_View.getContext()).getNumberHeight(((ViewGroup.MarginLayoutParams) lp).bottomMargin);
            }
            // Also false when lp is null, so a view without layout params skips the size step.
            if (lp instanceof ViewGroup.LayoutParams) {
                // MATCH_PARENT and WRAP_CONTENT are markers. They must stay unscaled or they would
                // turn into real pixel sizes.
                if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.height = getInstance(_View.getContext()).getNumberHeight(lp.height);
                if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.width = getInstance(_View.getContext()).getNumberWidth(lp.width);
            }
            // Setting the params back makes the view take up the changed margins and sizes.
            if (lp != null) {
                _View.setLayoutParams(lp);
            }
            // Padding is read from the view's current values, so whatever padding is set at the
            // time of the call is what gets scaled.
            _View.setPadding(
                    getInstance(_View.getContext()).getNumberWidth(_View.getPaddingLeft()),
                    getInstance(_View.getContext()).getNumberHeight(_View.getPaddingTop()),
                    getInstance(_View.getContext()).getNumberWidth(_View.getPaddingRight()),
                    getInstance(_View.getContext()).getNumberHeight(_View.getPaddingBottom()));
            // getTextSize returns pixels, so the size is set back in pixel units to avoid a second
            // unit conversion.
            if (_View instanceof TextView) {
                ((TextView) _View).setTextSize(TypedValue.COMPLEX_UNIT_PX, getInstance(_View.getContext()).getFontSize(((TextView) _View).getTextSize()));
            }
        }
    }

    public static void compactViewByWidth(View _View) {
        // The view must not be null here, because its layout params are read at once.
        ViewGroup.LayoutParams lp = _View.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).leftMargin = getInstance(_View.getContext()).getNumberWidth(((ViewGroup.MarginLayoutParams) lp).leftMargin);
            ((ViewGroup.MarginLayoutParams) lp).rightMargin = getInstance(_View.getContext()).getNumberWidth(((ViewGroup.MarginLayoutParams) lp).rightMargin);
            ((ViewGroup.MarginLayoutParams) lp).topMargin = getInstance(_View.getContext()).getNumberWidth(((ViewGroup.MarginLayoutParams) lp).topMargin);
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = getInstance(_View.getContext()).getNumberWidth(((ViewGroup.MarginLayoutParams) lp).bottomMargin);
        }
        if (lp instanceof ViewGroup.LayoutParams) {
            // Height uses the width ratio here, so a 100 by 100 box on a 1920 by 1200 screen
            // against 1280 by 720 becomes 150 by 150, not 150 by 166.
            if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.height = getInstance(_View.getContext()).getNumberWidth(lp.height);
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.width = getInstance(_View.getContext()).getNumberWidth(lp.width);
        }
        if (lp != null) {
            _View.setLayoutParams(lp);
        }
        _View.setPadding(
                getInstance(_View.getContext()).getNumberWidth(_View.getPaddingLeft()),
                getInstance(_View.getContext()).getNumberWidth(_View.getPaddingTop()),
                getInstance(_View.getContext()).getNumberWidth(_View.getPaddingRight()),
                getInstance(_View.getContext()).getNumberWidth(_View.getPaddingBottom()));
        // Text size also follows the width ratio, unlike getFontSize, which uses the height ratio.
        if (_View instanceof TextView) {
            ((TextView) _View).setTextSize(TypedValue.COMPLEX_UNIT_PX, getInstance(_View.getContext()).getNumberWidth(((TextView) _View).getTextSize()));
        }

    }
}
