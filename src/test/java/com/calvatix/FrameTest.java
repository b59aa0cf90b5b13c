/*
 * Exercises FrameManager and FrameActivity under Robolectric. Pages is an activity holding one
 * FrameLayout and a FrameManager whose factory turns a class name into an A or a B. Page counts
 * resume and pause calls and can swallow back presses, keys and touches through its consume flag.
 * Each test starts from a fresh, fully set-up Pages already showing A, and the tests pin down
 * switching and back navigation, event routing to the current page, lifecycle forwarding,
 * recreation, and removal from the stack.
 */
package com.calvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.calvatix.frame.FrameActivity;
import com.calvatix.frame.FrameManager;
import com.calvatix.frame.FrameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Its counters and consume flag show which callbacks reached it, and its view is a bare View,
     * so attaching and detaching can be checked by identity.
     */
    public static class Page extends FrameView {
        boolean consume;
        int resumed;
        int paused;
        Bundle argumentOnResume;

        public Page(Activity activity) {
            super(activity);
        }

        @Override
        protected View onViewCreated(LayoutInflater inflater, ViewGroup parent) {
            return new View(getActivity());
        }

        @Override
        protected void onResume() {
            resumed++;
            // Captured during onResume because resumeAndPauseReachTheCurrentPage expects the
            // passed Bundle here but null from getArgument afterwards.
            argumentOnResume = getArgument();
        }

        Bundle argument() {
            return getArgument();
        }

        @Override
        protected void onPause() {
            paused++;
        }

        @Override
        protected boolean onBackPressed() {
            return consume;
        }

        @Override
        protected boolean dispatchKeyEvent(KeyEvent event) {
            return consume;
        }

        @Override
        protected boolean dispatchTouchEvent(MotionEvent event) {
            return consume;
        }
    }

    /**
     * A and B are distinct subclasses only so the factory and instanceof checks can tell pages
     * apart.
     */
    public static class A extends Page {
        public A(Activity activity) {
            super(activity);
        }
    }

    public static class B extends Page {
        public B(Activity activity) {
            super(activity);
        }
    }

    public static class Pages extends FrameActivity {
        FrameLayout container;
        FrameManager manager;
        int keysReached;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            container = new FrameLayout(this);
            setContentView(container);
            manager = new FrameManager(container) {
                @Override
                public FrameView onInitFrameView(String name) {
                    // Any name other than A's yields a B, so both switchView(B.class, ...) and a
                    // restored B entry get a B.
                    return name.equals(A.class.getName()) ? new A(Pages.this) : new B(Pages.this);
                }
            };
            // Only a fresh start pushes A; after recreation the stack is expected to come back
            // from saved state, which theStackSurvivesRecreation relies on.
            if (savedInstanceState == null) {
                manager.switchView(A.class, null, null, false);
            }
        }

        @Override
        protected FrameManager getFrameManager() {
            return manager;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Counts keys that get past the current page to the activity; returning true marks
            // each one handled.
            keysReached++;
            return true;
        }

        Page current() {
            return (Page) manager.getCurrentFrame();
        }

        View view(Page page) {
            // Returns null unless exactly one child is attached and the page is current, so a
            // stale page or a leftover view makes the calling assertion fail.
            return container.getChildCount() == 1 && page == current() ? container.getChildAt(0) : null;
        }
    }

    /**
     * setup runs create, start and resume, so A is current and resumed once before every test.
     */
    private final ActivityController<Pages> controller = Robolectric.buildActivity(Pages.class).setup();
    private Pages activity = controller.get();

    private boolean key() {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Test
    public void switchingAttachesThePageAndBackReturnsToThePageBefore() {
        Page a = activity.current();
        View aView = activity.view(a);
        activity.manager.switchView(B.class, null, null, false);
        Page b = activity.current();
        assertTrue(b instanceof B);
        assertSame(activity.container, activity.view(b).getParent());
        // The previous page's view is expected to be detached from the container, not just hidden.
        assertNull(aView.getParent());

        activity.onBackPressed();
        assertSame(a, activity.current());
        assertSame(aView, activity.view(a));
        assertFalse(activity.isFinishing());
        // With only A left, the second back press falls through to the activity and finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageThatConsumesBackKeysOrTouchesStopsThem() {
        Page a = activity.current();
        a.consume = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(key());
        // A down event at (1, 1) with zero down and event times; A swallows it while consume is
        // true.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals(0, activity.keysReached);

        a.consume = false;
        key();
        assertEquals(1, activity.keysReached);

        FrameManager.FrameInfo info = new FrameManager.FrameInfo();
        info.mInAnimation = new AlphaAnimation(0, 1);
        // While the switch to B animates in, keys are expected to be swallowed: keysReached stays
        // 1 even though B's consume is false.
        activity.manager.switchViewWith(B.class, null, info);
        assertTrue(key());
        assertEquals(1, activity.keysReached);
    }

    @Test
    public void resumeAndPauseReachTheCurrentPage() {
        Page a = activity.current();
        assertEquals(1, a.resumed);
        controller.pause();
        assertEquals(1, a.paused);
        controller.resume();
        assertEquals(2, a.resumed);

        Bundle argument = new Bundle();
        activity.manager.switchView(B.class, argument, null, false);
        // Two pauses in all for A, one from controller.pause and one from switching away, while B
        // is resumed once.
        assertEquals(2, a.paused);
        Page b = activity.current();
        assertEquals(1, b.resumed);
        assertSame(argument, b.argumentOnResume);
        // The argument is expected to be visible only while onResume runs; afterwards getArgument
        // returns null.
        assertNull(b.argument());
    }

    @Test
    public void theStackSurvivesRecreation() {
        activity.manager.switchView(B.class, null, null, false);
        controller.recreate();
        activity = controller.get();
        assertTrue(activity.current() instanceof B);
        assertSame(activity.container, activity.view(activity.current()).getParent());
        activity.onBackPressed();
        assertTrue(activity.current() instanceof A);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reCreateRemoveViewAndRemoveAllViews() {
        Page a = activity.current();
        // The final true makes a new A instance replace the current one instead of reusing it.
        activity.manager.switchView(A.class, null, null, true);
        assertNotSame(a, activity.current());
        activity.manager.switchView(B.class, null, null, false);
        activity.manager.removeView(activity.current());
        // Removing the current B leaves the earlier A as the stack's last element.
        assertTrue(activity.manager.getStackLastElement() instanceof A);
        activity.manager.removeAllViews();
        // After removeAllViews, back has nothing to pop and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageWithNoViewOfItsOwnIsSwitchedTo() {
        // A second manager on the same container whose factory returns a plain FrameView that
        // overrides nothing, so the switch must still produce a current frame.
        FrameManager manager = new FrameManager(activity.container) {
            @Override
            public FrameView onInitFrameView(String name) {
                return new FrameView(activity);
            }
        };
        manager.switchView(FrameView.class, null, null, false);
        assertNotNull(manager.getCurrentFrame());
    }
}
