/*
 * One shared instance serves every TextView that uses it, so the single pressedSpan field holds
 * the span under the current touch in whichever view that is. On a down event, the span under the
 * finger is marked pressed and its text is selected. A move off that span clears both. Any other
 * action clears them as well, and every event is then passed to LinkMovementMethod.
 */
package com.torsalia.urbani.utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that also shows a ViewUtils.ClickSpan as pressed while a finger is on it.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

    /**
     * Created on first use and never replaced.
     */
    private static LinkTouchMovementMethod instance;

    private ViewUtils.ClickSpan pressedSpan;

    public static LinkTouchMovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Selecting the span's range highlights it while it is held.
                setPressedSpan(textView, getSpan(textView, spannable, event));
                if (pressedSpan != null) {
                    Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan), spannable.getSpanEnd(pressedSpan));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger slides off, the span stays released even if it later slides
                // back, until a new down event.
                if (pressedSpan != null && getSpan(textView, spannable, event) != pressedSpan) {
                    setPressedSpan(textView, null);
                    Selection.removeSelection(spannable);
                }
                break;
            default:
                // Up or cancel: the superclass below runs the click for an up on the span.
                setPressedSpan(textView, null);
                Selection.removeSelection(spannable);
                break;
        }
        return super.onTouchEvent(textView, spannable, event);
    }

    private void setPressedSpan(TextView textView, ViewUtils.ClickSpan span) {
        if (pressedSpan != null) {
            pressedSpan.setPressed(false);
        }
        pressedSpan = span;
        if (pressedSpan != null) {
            pressedSpan.setPressed(true);
        }
        // Redraws the text, so the changed pressed state shows at once.
        textView.invalidate();
    }

    private ViewUtils.ClickSpan getSpan(TextView textView, Spannable spannable, MotionEvent event) {
        // Converts the touch point to layout coordinates. For example, a touch at x 120 in a view
        // with 16 px left padding and no scroll gives 104.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        // Before the first layout there is no Layout, and the touch finds no span.
        if (textView.getLayout() == null) {
            return null;
        }
        int line = textView.getLayout().getLineForVertical(y);
        int offset = textView.getLayout().getOffsetForHorizontal(line, x);
        ViewUtils.ClickSpan[] spans = spannable.getSpans(offset, offset, ViewUtils.ClickSpan.class);
        // When spans overlap at the offset, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
