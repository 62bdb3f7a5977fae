/*
 * Relative layout that exposes its position as fractions of the display size for property
 * animation. Each accessor first loads the current display size into the shared Point, then scales
 * x or y by the display's width or height.
 */
package com.torsalia.urbani.gui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ARelativeLayout extends RelativeLayout {
    private final WindowManager windowManager;
    /**
     * One Point reused by every accessor to avoid allocation; its contents are only current
     * straight after getSize.
     */
    private final Point sizes = new Point();

    public ARelativeLayout(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public ARelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public ARelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public float getXFraction() {
        windowManager.getDefaultDisplay().getSize(sizes);
        int width = sizes.x;
        // Returns 0 when the width is 0 instead of dividing by zero; x of 540 on a 1080-wide
        // display gives 0.5.
        return width == 0 ? 0 : getX() / width;
    }

    public void setXFraction(float xFraction) {
        windowManager.getDefaultDisplay().getSize(sizes);
        int width = sizes.x;
        // Example: on a display 1080 wide, a fraction of 1 places the left edge at 1080, just past
        // the right side.
        setX(width > 0 ? (width * xFraction) : 0);
    }

    public float getYFraction() {
        windowManager.getDefaultDisplay().getSize(sizes);
        int height = sizes.y;
        // Example: y of 960 on a display 1920 high gives 0.5.
        return height == 0 ? 0 : getY() / height;
    }

    /**
     * The argument is the vertical fraction. If the display height is not positive, the view goes
     * to y = 0.
     */
    public void setYFraction(float yFraction) {
        windowManager.getDefaultDisplay().getSize(sizes);
        int height = sizes.y;
        setY(height > 0 ? (height * yFraction) : 0);
    }
}
