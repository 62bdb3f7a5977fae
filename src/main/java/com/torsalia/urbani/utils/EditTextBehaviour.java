/*
 * Adds a clear button and an optional fill-state background to an EditText. It registers itself as
 * the field's text watcher and, when clearable, as its touch and focus listener. Text and focus
 * changes decide whether the right compound drawable shows the cross (focused and non-empty) or
 * the resting right icon. A tap on that drawable's area clears the text, which then hides the
 * cross through afterTextChanged. Only the constructors taking both an empty and a filled
 * background switch backgrounds.
 */
package com.torsalia.urbani.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.torsalia.urbani.R;

public final class EditTextBehaviour implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {
	private final EditText edit;
	private final boolean clearable;
	private final boolean changeColors;
	private final boolean heedFillHighlight;
	@DrawableRes
	private final int emptyBg;
	@DrawableRes
	private final int filledBg;
	@DrawableRes
	private final int crossRes;
	@DrawableRes
	private final int rightRes;
	/**
	 * Bottom padding reapplied after each background swap. It is read from a dimension resource,
	 * or from the field's current padding in the cross/right-icon constructor.
	 */
	private final int bottomPadding;

	public EditTextBehaviour(EditText edit, boolean clearable,
							 @DrawableRes int emptyBg, @DrawableRes int filledBg) {
		this(edit, clearable, true, emptyBg, filledBg);
	}

	/**
	 * Listeners are only attached when clearable; without them the cross never shows and taps pass
	 * straight through.
	 */
	public EditTextBehaviour(EditText edit, boolean clearable, boolean changeColors,
							 @DrawableRes int emptyBg, @DrawableRes int filledBg) {
		this.edit = edit;
		this.clearable = clearable;
		this.changeColors = changeColors;
		this.emptyBg = emptyBg;
		this.filledBg = filledBg;
        this.crossRes = R.drawable.cross;
        this.rightRes = 0;
		edit.addTextChangedListener(this);
		if (clearable) {
			edit.setOnTouchListener(this);
			ViewUtils.addFocusChangeListener(edit, this);
		}

		bottomPadding = edit.getContext().getResources().getDimensionPixelSize(R.dimen.text_input_bottom_padding);

		heedFillHighlight = true;
		if (changeColors) {
			ViewUtils.setPrimaryColor(edit);
		}
	}

	public EditTextBehaviour(EditText edit, boolean clearable, @DrawableRes int emptyBg) {
		this(edit, clearable, true, emptyBg);
	}

	/**
	 * Single background: heedFillHighlight stays false, so afterTextChanged never sets a
	 * background or padding, and emptyBg is only stored.
	 */
	public EditTextBehaviour(EditText edit, boolean clearable, boolean changeColors, @DrawableRes int emptyBg) {
		this.edit = edit;
		this.clearable = clearable;
		this.changeColors = changeColors;
		this.emptyBg = emptyBg;
		this.filledBg = emptyBg;
        this.crossRes = R.drawable.cross;
        this.rightRes = 0;
		edit.addTextChangedListener(this);
		if (clearable) {
			edit.setOnTouchListener(this);
			ViewUtils.addFocusChangeListener(edit, this);
		}

		bottomPadding = edit.getContext().getResources().getDimensionPixelSize(R.dimen.text_input_bottom_padding);

		heedFillHighlight = false;

		if (changeColors) {
			ViewUtils.setPrimaryColor(edit);
		}
	}

	/**
	 * Always clearable and recoloured, with no background swap. rightRes is the icon shown
	 * whenever the cross is hidden.
	 */
	public EditTextBehaviour(EditText edit, @DrawableRes int crossRes, @DrawableRes int rightRes) {
		heedFillHighlight = false;

		this.edit = edit;
		clearable = true;
		changeColors = true;
		emptyBg = 0;
		filledBg = 0;
		this.crossRes = crossRes;
		this.rightRes = rightRes;
		edit.addTextChangedListener(this);

		edit.setOnTouchListener(this);
		ViewUtils.addFocusChangeListener(edit, this);

		bottomPadding = edit.getPaddingBottom();
		ViewUtils.setPrimaryColor(edit);
	}

	/**
	 * A resource of 0 removes the drawable, so where rightRes is 0 the right side is empty while
	 * the cross is hidden.
	 */
	private void showClearCross(boolean showCross) {
		if (showCross) {
			edit.setCompoundDrawablesWithIntrinsicBounds(0,0, crossRes, 0);
		} else {
			edit.setCompoundDrawablesWithIntrinsicBounds(0,0, rightRes, 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		String value = s.toString();
		boolean isFilled = !TextUtils.isEmpty(value);

		// The cross also needs focus, so text set into an unfocused field keeps it hidden.
		if (clearable) {
			showClearCross(edit.hasFocus() && isFilled);
		}

		// Setting a background replaces the view's padding with the drawable's, so the bottom
		// padding is set again afterwards, with left, top and right set to 0.
		if (heedFillHighlight) {
			if (isFilled) {
				edit.setBackgroundResource(filledBg);
			} else {
				edit.setBackgroundResource(emptyBg);
			}

			(edit).setPadding(0, 0, 0, bottomPadding);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		String text = edit.getText().toString();
		// Only the finger-up event on a focused, non-empty field is checked. All other events
		// return false and reach the EditText's own handling.
		if (edit.hasFocus() && !TextUtils.isEmpty(text) && motionEvent.getAction() == MotionEvent.ACTION_UP) {
			// index 2 is the right compound drawable
			Drawable closeDraw = edit.getCompoundDrawables()[2];
			// With no drawable the width is 0 and the target shrinks to the right padding. For
			// example, width 400, cross 48 and padding 16 make taps at x ≥ 336 clear the field.
			int drawableSize = closeDraw == null ? 0 : closeDraw.getBounds().width();

			// Check touch target
			if (motionEvent.getX() >= edit.getWidth() - drawableSize - edit.getPaddingRight()) {
				// Clearing fires afterTextChanged with empty text, which hides the cross.
				// Returning true consumes the tap.
				edit.setText(null);
				return true;
			}
		}

		return false;
	}

	/**
	 * Recomputes the cross on each focus change, so it appears when a filled field gains focus and
	 * disappears when it loses it.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		showClearCross(hasFocus && !TextUtils.isEmpty(edit.getText()));
	}
}
