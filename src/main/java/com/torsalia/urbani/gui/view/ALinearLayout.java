/*
 * Linear layout with fractional position accessors for property animation. Horizontal movement is
 * scaled by the display width and sets x. Vertical movement is scaled by the layout's own measured
 * height and sets translationY, so the two axes use different references.
 */
package com.torsalia.urbani.gui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;

public final class ALinearLayout extends LinearLayout {
    private final WindowManager windowManager;
    private final Point sizes = new Point();

    public ALinearLayout(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public ALinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public ALinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public float getXFraction() {
        windowManager.getDefaultDisplay().getSize(sizes);
        int width = sizes.x;
        return width == 0 ? 0 : getX() / width;
    }

    public void setXFraction(float xFraction) {
        windowManager.getDefaultDisplay().getSize(sizes);
        int width = sizes.x;
        setX(width > 0 ? (width * xFraction) : 0);
    }

    public float getYFraction() {
        // Uses the measured height, which is 0 until the view has been measured, so before layout
        // the getter returns 0 and the setter applies no vertical shift.
        int height = getMeasuredHeight();
        return height == 0 ? 0 : getTranslationY() / height;
    }

    public void setYFraction(float yFraction) {
        int height = getMeasuredHeight();
        // Example: with a measured height of 400, a fraction of 1 shifts the view down 400 px,
        // exactly its own height, from its laid-out position.
        setTranslationY(height > 0 ? (height * yFraction) : 0);
    }
}
