/*
 * ScrollView that checks a lock flag on each touch. While the flag is off, both touch hooks return
 * false, so drags are neither intercepted from children nor used to scroll. Every change of scroll
 * position, from touch or from code, goes to the listener after the superclass has handled it.
 */
package com.torsalia.urbani.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose user scrolling can be switched off and whose scroll changes go to a listener.
 * Scrolling from code (scrollTo, fullScroll) still works while locked.
 */
public class LockableScrollView extends ScrollView {

    private boolean scrollingEnabled = true;
    /**
     * Optional; while it is null, scroll changes go to no one.
     */
    private ScrollViewListener scrollViewListener;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public ScrollViewListener getScrollViewListener() {
        return scrollViewListener;
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag is tested first, so the superclass never sees the event while locked, and
        // returning false leaves it to the children.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while locked also tells the parent that this view did not consume the
        // touch.
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The superclass runs first, then the listener gets the new and old offsets, e.g. y 120
        // after 80.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(LockableScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
