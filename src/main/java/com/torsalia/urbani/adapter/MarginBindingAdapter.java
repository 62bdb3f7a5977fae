package com.torsalia.urbani.adapter;

import android.databinding.BindingAdapter;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Binding adapter for a bottom margin given in pixels, e.g. from a dimension resource.
 */
public final class MarginBindingAdapter {

    @BindingAdapter("android:layout_marginBottom")
    public static void setLayoutMarginBottom(FrameLayout view, float marginBottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.bottomMargin = Math.round(marginBottom);
            view.setLayoutParams(params);
        }
    }
}
