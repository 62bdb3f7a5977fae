/*
 * Moves a touched view with the finger while keeping it inside the bounds of a parent container,
 * and reports each new position to an optional callback. On ACTION_DOWN it records the offset
 * between the raw touch point and the view's top-left corner. Each ACTION_MOVE clamps the raw
 * point so the whole view stays within the parent's width and height, then places the view at the
 * point minus that offset. The offset is state kept between events, so a MOVE is only placed
 * correctly after a DOWN on the same listener.
 */
package com.torsalia.urbani.gui.view;

import android.view.MotionEvent;
import android.view.View;

public final class FullscreenViewDragListener implements View.OnTouchListener {

    public OnViewDragListener getOnViewDragListener() {
        return onViewDragListener;
    }

    public void setOnViewDragListener(OnViewDragListener onViewDragListener) {
        this.onViewDragListener = onViewDragListener;
    }

    public interface OnViewDragListener {
        void OnPositionChange(float x, float y);
    }

    private int xDelta;
    private int yDelta;

    private final View parentContainer;
    private OnViewDragListener onViewDragListener;

    public FullscreenViewDragListener(View parentContainer, OnViewDragListener onViewDragListener) {
        this.parentContainer = parentContainer;
        this.onViewDragListener = onViewDragListener;
    }

    public FullscreenViewDragListener(View parentContainer) {
        this.parentContainer = parentContainer;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Parent size is read on every event, so a resized parent takes effect on the next move.
        final int screenWidth = parentContainer.getWidth();
        final int screenHeight = parentContainer.getHeight();

        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Offset of the finger inside the view; e.g. a view at x=100 touched at raw x=130
                // gives xDelta=30, so the view does not jump under the finger.
                xDelta = X - (int) view.getX();
                yDelta = Y - (int) view.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:

                // Distance from the finger to the view's right (or bottom) edge; with width 200
                // and xDelta 30 this is 170.
                int viewWidth = view.getWidth() - xDelta;
                int viewHeight = view.getHeight() - yDelta;

                // X below xDelta would put the view's left edge below 0; e.g. raw x=10 with xDelta
                // 30 becomes 30, so setX gets 0.
                if (X < xDelta) {
                    X = xDelta;
                }

                if (Y < yDelta) {
                    Y = yDelta;
                }

                // Keeps the right edge inside the parent: with parent width 1080, raw x=1000 and
                // viewWidth 170, X becomes 910 and setX gets 880, so the edge lands at 1080.
                if (X + viewWidth > screenWidth) {
                    X = screenWidth - viewWidth;
                }

                if (Y + viewHeight > screenHeight) {
                    Y = screenHeight - viewHeight;
                }

                view.setX(X-xDelta);
                view.setY(Y-yDelta);

                if (onViewDragListener != null) {
                    onViewDragListener.OnPositionChange(view.getX(), view.getY());
                }

                break;
        }
        // Returning true for every event, DOWN included, keeps the MOVE events of the gesture
        // coming to this listener.
        return true;
    }
}
