/*
 * Frame layout that blocks all touch input to itself and its children until
 * setDispatchTouchEvent(true) is called.
 */
package com.torsalia.urbani.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FocusLostView extends FrameLayout {
    /**
     * False by default, so a new view swallows touches.
     */
    private boolean dispatchTouchEvent = false;

    public FocusLostView(Context context) {
        super(context);
    }

    public FocusLostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusLostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusLostView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the flag is false, super is never called and false is returned, so the event
        // reaches no child and is reported to the parent as unhandled.
        return dispatchTouchEvent && super.dispatchTouchEvent(event);
    }

    public void setDispatchTouchEvent(boolean dispatchTouchEvent) {
        this.dispatchTouchEvent = dispatchTouchEvent;
    }
}
