/*
 * Drags a view with the finger while keeping it inside its parent's bounds. An optional banner is
 * fully opaque while touched and at 80% opacity once released. It consumes every touch event.
 */
package com.torsalia.urbani.utils;

import android.view.MotionEvent;
import android.view.View;

public final class ViewDragListener implements View.OnTouchListener {

    private final View parentContainer;
    private View callBanner = null;

    private int xDelta;
    private int yDelta;

    public ViewDragListener(final View parent) {
        this.parentContainer = parent;
    }
    
    public ViewDragListener(final View parent, View banner) {
        this.parentContainer = parent;
        this.callBanner = banner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int parentWidth = parentContainer.getWidth();
        int parentHeight = parentContainer.getHeight();

        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (callBanner != null)
                    callBanner.setAlpha(0.8f);
                break;
            // Any other action, such as cancel, falls through to the opaque branch.
            default:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (callBanner != null)
                    callBanner.setAlpha(1.0f);
                break;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The offset between the touch and the view's top-left corner keeps that point
                // under the finger during the move.
                xDelta = x - (int) view.getX();
                yDelta = y - (int) view.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positions are clamped in raw coordinates. With width 200, xDelta 50 and parent
                // width 1000, a touch at x 980 gives posX 850 and view x 800, so the right edge
                // sits at 1000. A touch at x 10 gives view x 0.
                int viewWidth = view.getWidth() - xDelta;
                int viewHeight = view.getHeight() - yDelta;
                int posX = x;
                int posY = y;

                if (posX < xDelta) {
                    posX = xDelta;
                }
                if (posY < yDelta) {
                    posY = yDelta;
                }
                if (posX + viewWidth > parentWidth) {
                    posX = parentWidth - viewWidth;
                }
                if (posY + viewHeight > parentHeight) {
                    posY = parentHeight - viewHeight;
                }


                view.setX(posX - xDelta);
                view.setY(posY - yDelta);
                break;
        }
        return true;
    }
}
