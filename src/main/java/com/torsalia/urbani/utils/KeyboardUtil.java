package com.torsalia.urbani.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.torsalia.urbani.activity.BaseActivity;

/**
 * Keeps the content above the soft keyboard: while the keyboard covers the bottom of the window,
 * the content view's bottom padding grows by the covered height, so its scrolling content can
 * still reach the focused field.
 */
public class KeyboardUtil {

    private final View decorView;
    private View contentView;
    private int contentPaddingBottom;

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updatePadding();
                }
            };

    public KeyboardUtil(BaseActivity activity, View contentView) {
        decorView = activity.getWindow().getDecorView();
        setContentView(contentView);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Moves the adjustment to another view; the previous one gets its own padding back.
     */
    public void setContentView(View view) {
        if (contentView != null && contentView != view) {
            setPaddingBottom(contentPaddingBottom);
        }
        if (contentView != view) {
            contentView = view;
            contentPaddingBottom = view != null ? view.getPaddingBottom() : 0;
        }
        updatePadding();
    }

    private void updatePadding() {
        if (contentView == null) {
            return;
        }
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = decorView.getResources().getDisplayMetrics().heightPixels;
        int covered = screenHeight - visible.bottom;
        // Less than a fifth of the screen is the navigation bar, not a keyboard.
        setPaddingBottom(covered > screenHeight / 5 ? contentPaddingBottom + covered : contentPaddingBottom);
    }

    private void setPaddingBottom(int paddingBottom) {
        if (contentView.getPaddingBottom() != paddingBottom) {
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                    contentView.getPaddingRight(), paddingBottom);
        }
    }

    /**
     * Hides the soft keyboard of the activity's window, whether or not a view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
