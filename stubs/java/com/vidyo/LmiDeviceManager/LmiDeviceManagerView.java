// Stand-in for the Vidyo client SDK's LmiDeviceManagerView (vendor SDK, no artifact): a plain View driving the callback.
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * The real view is a GL surface whose renderer asks the Vidyo client to draw. Here the view
 * reports its size on layout, asks for a frame on every draw while resumed, hands touches over,
 * and releases the renderer when it leaves the window.
 */
public class LmiDeviceManagerView extends View {

    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y);
    }

    private final Callback callback;
    private boolean paused;

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        setBackgroundColor(Color.BLACK);
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        callback.LmiDeviceManagerViewResize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!paused) {
            callback.LmiDeviceManagerViewRender();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        callback.LmiDeviceManagerViewTouchEvent(event.getPointerId(index), event.getActionMasked(),
                (int) event.getX(index), (int) event.getY(index));
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        callback.LmiDeviceManagerViewRenderRelease();
        super.onDetachedFromWindow();
    }
}
