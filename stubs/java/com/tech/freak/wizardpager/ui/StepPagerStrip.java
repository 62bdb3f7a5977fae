// Stand-in for WizardPager's StepPagerStrip (com.tech.freak.wizardpager library module; only its R is in the tree).
package com.tech.freak.wizardpager.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.tech.freak.wizardpager.R;

/**
 * One tab per page in a row: tabs before the current page in the "previous" colour, the current
 * one in the selected colour (the "last" variant on the final page), the rest in the "next" colour.
 * A current page of -1 highlights none. Tabs shrink when the row does not fit; gravity
 * fill_horizontal stretches them across the view.
 */
public class StepPagerStrip extends View {

    private final Paint previousTabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedTabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedLastTabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nextTabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int tabWidth;
    private final int tabHeight;
    private final int tabSpacing;
    private int gravity;
    private int pageCount;
    private int currentPage;

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageWizard);
        gravity = a.getInt(R.styleable.PageWizard_gravity, Gravity.LEFT);
        pageCount = a.getInt(R.styleable.PageWizard_pageCount, 0);
        a.recycle();

        Resources res = getResources();
        tabWidth = res.getDimensionPixelSize(R.dimen.step_pager_tab_width);
        tabHeight = res.getDimensionPixelSize(R.dimen.step_pager_tab_height);
        tabSpacing = res.getDimensionPixelSize(R.dimen.step_pager_tab_spacing);
        previousTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_previous_tab_color));
        selectedTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_selected_tab_color));
        selectedLastTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_selected_last_tab_color));
        nextTabPaint.setColor(ContextCompat.getColor(context, R.color.step_pager_next_tab_color));
    }

    public void setPageCount(int count) {
        pageCount = count;
        requestLayout();
        invalidate();
    }

    /**
     * No touch handling or page-selected listener exists here, so tapping a tab selects nothing as
     * it does in WizardPager, and the page changes only through this call.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    /** Colour of the highlighted tab, whether or not it is the last one. */
    public void setStripColor(int color) {
        selectedTabPaint.setColor(color);
        selectedLastTabPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + Math.max(0, pageCount * (tabWidth + tabSpacing) - tabSpacing);
        int height = getPaddingTop() + getPaddingBottom() + tabHeight;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        float width = tabWidth;
        if (horizontal == Gravity.FILL_HORIZONTAL || pageCount * (tabWidth + tabSpacing) - tabSpacing > available) {
            width = Math.max(0f, (available - (pageCount - 1) * tabSpacing) / (float) pageCount);
        }
        float total = pageCount * (width + tabSpacing) - tabSpacing;
        float left;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            left = getPaddingLeft() + (available - total) / 2;
        } else if (horizontal == Gravity.RIGHT) {
            left = getWidth() - getPaddingRight() - total;
        } else {
            left = getPaddingLeft();
        }
        float top = getPaddingTop();
        for (int i = 0; i < pageCount; i++) {
            Paint paint;
            if (i < currentPage) {
                paint = previousTabPaint;
            } else if (i > currentPage) {
                paint = nextTabPaint;
            } else {
                paint = i == pageCount - 1 ? selectedLastTabPaint : selectedTabPaint;
            }
            canvas.drawRect(left, top, left + width, top + tabHeight, paint);
            left += width + tabSpacing;
        }
    }
}
