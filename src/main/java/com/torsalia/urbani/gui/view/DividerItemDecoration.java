/*
 * RecyclerView decoration that works in two passes. getItemOffsets reserves a strip under each row
 * that gets a divider, and onDraw paints the drawable into that strip. Both passes use the same
 * last-row test and the same getDividerHeight, so the space reserved and the line drawn stay the
 * same size.
 */
package com.torsalia.urbani.gui.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable, at its intrinsic height (at least 1 px), below every row but the last of a vertical
 * list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter position is state.getItemCount() - 1, so with 5 items rows 0 to 3 get a
        // bottom inset of the divider height and row 4 gets none; a null divider reserves nothing.
        if (divider != null && parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, getDividerHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // The divider runs across the list between its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Children with no adapter position and the last row are skipped.
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bottom margin and the rounded translation place the line just under the row and
            // let it follow the row while it moves: bottom 200, margin 4 and translation 0 draw
            // from 204 down.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + getDividerHeight());
            divider.draw(canvas);
        }
    }

    private int getDividerHeight() {
        // A drawable with no intrinsic height reports -1, and max(-1, 1) still gives a 1 px line.
        return Math.max(divider.getIntrinsicHeight(), 1);
    }
}
