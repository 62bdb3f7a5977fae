/*
 * Sets a radio button's typeface from the font_name value of the FontXml styleable, looked up
 * through FontCache, when the button is built with attributes.
 */
package com.torsalia.urbani.gui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.torsalia.urbani.R;
import com.torsalia.urbani.persistence.FontCache;

/**
 * Radio button that applies the font named in its FontXml attribute.
 */
public class RadioButtonWithFont extends AppCompatRadioButton {

    /**
     * No attributes reach this constructor, so the button keeps its default typeface.
     */
    public RadioButtonWithFont(Context context) {
        super(context);
    }

    public RadioButtonWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RadioButtonWithFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Nothing is read in the layout editor preview or without attributes.
        if (attrs != null && !isInEditMode()) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontXml);
            String fontName = typedArray.getString(R.styleable.FontXml_font_name);

            if (fontName != null) {
                setTypeface(FontCache.getFont(fontName));
            }

            // Recycled on both paths, after reading the name.
            typedArray.recycle();
        }
    }
}
