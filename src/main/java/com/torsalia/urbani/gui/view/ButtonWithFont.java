/*
 * Button that applies a font named in its XML font_name attribute and passes its label through
 * WordUtils.capitalizeFully, both when inflated and through the two setTextCapitalizeFully
 * overloads.
 */
package com.torsalia.urbani.gui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.torsalia.urbani.R;
import com.torsalia.urbani.persistence.FontCache;
import com.torsalia.urbani.utils.WordUtils;

public class ButtonWithFont extends AppCompatButton {

    /**
     * Skips init, so a button made in code gets neither the font nor the capitalization.
     */
    public ButtonWithFont(Context context) {
        super(context);
    }

    public ButtonWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ButtonWithFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // In the layout editor, or without attributes, the font lookup is skipped, but the label
        // is still capitalized below.
        if (attrs != null && !isInEditMode()) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontXml);
            String fontName = typedArray.getString(R.styleable.FontXml_font_name);

            if (fontName != null) {
                setTypeface(FontCache.getFont(fontName));
            }

            // The TypedArray must be recycled once the attribute has been read.
            typedArray.recycle();
        }
        setText(WordUtils.capitalizeFully(getText().toString()));
    }

    public void setTextCapitalizeFully(@StringRes int id) {
        // Resolves the string resource before capitalizing; String.valueOf turns it into plain
        // text, so any styling in the resource is dropped.
        setText(WordUtils.capitalizeFully(String.valueOf(getContext().getResources().getText(id))));
    }

    public void setTextCapitalizeFully(String string) {
        setText(WordUtils.capitalizeFully(string));
    }
}
