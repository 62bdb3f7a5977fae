/*
 * Static helpers for Android views: they make a substring of a TextView clickable, hide the soft
 * keyboard, chain focus and editor-action listeners, read dates from three EditTexts, keep a
 * floating label in step with an input's hint, and tint widgets. Most tinting methods read a color
 * from Application.getPreferences() and build a ColorStateList against the shared states table, so
 * each color array must list its five entries in that table's order. The darken and lighten
 * helpers derive pressed, focused and gradient shades by scaling each RGB channel and keeping
 * alpha. ClickSpan is what clickify attaches; something must call its setPressed for the pressed
 * color to show.
 */
package com.torsalia.urbani.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper functions to manipulate views.
 */
public final class ViewUtils {
    /**
     * State sets in match order for every ColorStateList built here: not enabled, checked,
     * pressed, focused, then a wildcard default. ColorStateList returns the color of the first set
     * that matches, so a disabled view always gets entry 0, and a checked view that is also
     * pressed gets entry 1. Every colors array passed with this table must have exactly five
     * entries in this order.
     */
    private static int[][] states = new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{android.R.attr.state_checked},
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_focused},
            StateSet.WILD_CARD
    };

    /**
     * Makes the first occurrence of clickableText in the view's current text clickable, so later
     * occurrences stay plain. The span keeps the view's current text color as its unpressed color,
     * and the listener receives the clicked widget.
     */
    public static void clickify(TextView view, final String clickableText,
                                final boolean underlineText,
                                final boolean boldText,
                                final ClickSpan.OnClickListener listener) {
        CharSequence text = view.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(listener, view.getCurrentTextColor(), underlineText, boldText);

        // The end index is computed before the -1 check, but it is only used after that check
        // passes, so a missing substring leaves the view unchanged.
        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        if (start == -1) return;

        // The text is rewrapped as a SpannableString and set back on the view, because spans
        // attached to a copy are not drawn until the view holds that copy.
        SpannableString spannable = SpannableString.valueOf(text);
        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);

        // A ClickableSpan only receives clicks when a suitable movement method is installed. This
        // keeps an existing LinkTouchMovementMethod and otherwise installs the shared instance.
        MovementMethod m = view.getMovementMethod();
        if ((m == null) || !(m instanceof LinkTouchMovementMethod)) {
            view.setMovementMethod(LinkTouchMovementMethod.getInstance());
        }
    }

    /**
     * Closes the soft keyboard using the window token of whichever view has focus, then clears
     * that focus. If nothing is focused, nothing happens, because there is no token to pass to
     * InputMethodManager.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;

        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Wires the keyboard's Go or Done action, or any Enter key event, to a click on the button.
     * Passing a null button removes the field's editor-action listener.
     */
    public static void bindActionOnFieldToButton(EditText field, final Button button) {
        if (button == null) {
            field.setOnEditorActionListener(null);
        } else {
            field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        button.performClick();
                    }

                    // Returning false leaves the action unconsumed, so the IME's default handling,
                    // such as closing the keyboard on Done, still runs after the click.
                    return false;
                }
            });
        }
    }

    /**
     * Adds a focus listener without dropping the one already set. The new listener is called
     * first, then the previous one. Each call wraps the current listener again, so repeated calls
     * build a chain.
     */
    public static void addFocusChangeListener(TextView field, final View.OnFocusChangeListener listener) {
        final View.OnFocusChangeListener focusChangeListener = field.getOnFocusChangeListener();
        if (focusChangeListener == null) {
            field.setOnFocusChangeListener(listener);
        } else {
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    listener.onFocusChange(v, hasFocus);
                    focusChangeListener.onFocusChange(v, hasFocus);
                }
            });
        }
    }

    /**
     * Get view inside parent view by id.
     */
    public static <T extends View> T find(View parent, @IdRes int id) {
        // A null parent yields null instead of throwing. The generic cast is unchecked, so a wrong
        // target type only fails as a ClassCastException where the caller assigns the result.
        if (parent == null) return null;

        @SuppressWarnings("unchecked")
        T result = (T) parent.findViewById(id);
        return result;
    }

    /**
     * Get view on activity screen by id.
     */
    public static <T extends View> T find(Activity activity, @IdRes int id) {
        // Unlike the View overload, this one does not check for null, so a null activity throws.
        @SuppressWarnings("unchecked")
        T result = (T) activity.findViewById(id);
        return result;
    }

    /**
     * Builds a zero-padded month/day/year string. For example, fields holding 3, 7 and 2021 give
     * "03/07/2021". Values are not range-checked, so month 13 is formatted as "13".
     */
    public static String parseDate(EditText monthField, EditText dayField, EditText yearField) {
        try {
            int day = Integer.parseInt(dayField.getText().toString());
            int month = Integer.parseInt(monthField.getText().toString());
            int year = Integer.parseInt(yearField.getText().toString());

            return String.format("%02d/%02d/%04d", month, day, year);
        } catch (NumberFormatException e) {
            // Empty or non-numeric text in any field throws NumberFormatException here, and the
            // method returns null.
            Logger.d(e);
            return null;
        }
    }

    /**
     * Returns midnight GMT of the given day, or null when any field is not an integer. Calendar is
     * lenient by default, so out-of-range values roll over: month 2, day 30, year 2021 becomes
     * March 2, 2021.
     */
    public static Date getDate(EditText monthField, EditText dayField, EditText yearField) {
        try {
            int day = Integer.parseInt(dayField.getText().toString());
            int month = Integer.parseInt(monthField.getText().toString());
            int year = Integer.parseInt(yearField.getText().toString());

            Calendar cal = Calendar.getInstance();

            // The zone is set before the fields so that the zeroed hour and minute fields mean
            // midnight in GMT, not in the device zone.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1); // field value is 0 based.
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        } catch (NumberFormatException e) {
            Logger.d(e);
            return null;
        }
    }

    /**
     * Bind input field text to hint above the field.
     *
     * @param text     EditText view to bind.
     * @param hint     Textview to bound text.
     * @param required If true, add '*'.
     */
    public static void bindTextToHint(final EditText text, final TextView hint, boolean required) {
        // The existing focus listener is captured before it is replaced below, so it can still be
        // called from the new one.
        final View.OnFocusChangeListener focusChangeListener = text.getOnFocusChangeListener();

        // When the field is required, one '*' is appended to the hint and copied to the label. The
        // endsWith check makes repeated calls idempotent. When it is not required, a trailing '*'
        // is stripped, so a hint of "Name*" becomes "Name".
        if (required) {
            if (!text.getHint().toString().endsWith("*")) {
                String hintText = text.getHint() + "*";

                text.setHint(hintText);
                hint.setText(hintText);
            }
        } else {
            CharSequence hintText = text.getHint();
            if ((!TextUtils.isEmpty(hintText) && hintText.charAt(hintText.length() - 1) == '*'))
                hintText = hintText.subSequence(0, hintText.length() - 1);
            text.setHint(hintText);
            hint.setText(text.getHint());
        }

        // The final hint, with or without '*', is captured once. The listeners below use it to
        // restore the field's hint after clearing it.
        final CharSequence hintText = text.getHint();

        // The same rule is applied here, on focus change and on every text change. While focused,
        // the label is shown and the in-field hint is cleared only if the field is empty. While
        // unfocused, the hint is restored and the label is shown only if there is text. The three
        // copies must stay identical.
        boolean hasText = !TextUtils.isEmpty(text.getText());
        if (text.hasFocus()) {
            text.setHint(!hasText ? null : hintText);
            hint.setVisibility(View.VISIBLE);
        } else {
            text.setHint(hintText);
            hint.setVisibility(!hasText ? View.INVISIBLE : View.VISIBLE);
        }

        // The previous focus listener runs before the label logic, which keeps its behavior
        // intact.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(v, hasFocus);
                }

                boolean hasText = !TextUtils.isEmpty(text.getText());
                if (hasFocus) {
                    text.setHint(!hasText ? null : hintText);
                    hint.setVisibility(View.VISIBLE);
                } else {
                    text.setHint(hintText);
                    hint.setVisibility(!hasText ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });

        // Text changes can happen without a focus change, for example when text is set in code, so
        // the label visibility is also re-evaluated here.
        text.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = !TextUtils.isEmpty(s.toString());
                boolean hasFocus = text.hasFocus();

                if (hasFocus) {
                    text.setHint(!hasText ? null : hintText);
                    hint.setVisibility(View.VISIBLE);
                } else {
                    text.setHint(hintText);
                    hint.setVisibility(!hasText ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Loads imageUrl into the view, showing imageResource both for an empty URI and on a failed
     * load. Disk caching is enabled so a repeat load can skip the network.
     */
    public static void setImage(String imageUrl, int imageResource, ImageView imageView, ImageLoader imageLoader) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(imageResource)
                .showImageOnFail(imageResource)
                .cacheOnDisk(true)
                .build();

        imageLoader.displayImage(imageUrl, imageView, options);
    }

    public static void setPrimaryColor(View view) {
        setPrimaryColor(view, true);
    }

    /**
     * Tints a view with the preference primary color, choosing what to tint by the view's type.
     * The order of the instanceof checks matters: EditText must be tested before TextView because
     * it is a TextView. Buttons and radio buttons fall into the TextView branch. A ProgressBar is
     * tested before ViewGroup.
     */
    public static void setPrimaryColor(View view, boolean includeDrawables) {
        // Preferences are fetched before the null check, so Application.getPreferences() is called
        // even when the view is null.
        Preferences preferences = Application.getPreferences();
        if (view == null) return;

        Context context = view.getContext();
        final int primaryColor = preferences.getPrimaryColor();
        int selectedColor = ContextCompat.getColor(context, R.color.dark_gray);
        final int disabledColor = ContextCompat.getColor(context, R.color.disable_color);

        // Disabled is gray, checked, pressed and focused use primary darkened by 30%, and the
        // default is plain primary.
        int[] colors = new int[]{
                disabledColor,
                darken(primaryColor),
                darken(primaryColor),
                darken(primaryColor),
                primaryColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        // For inputs, the border tint shows primary in the active states only if the field is
        // focusable in touch mode, and dark gray otherwise. The default state is always dark gray.
        // The padding is saved first because setBackground can replace it with the new drawable's
        // padding. It is restored at the end of this branch.
        if (view instanceof EditText) {
            final boolean isFocusable = view.isFocusableInTouchMode();
            // The field with id search_filter keeps its compound drawables untinted, because the
            // drawables block below is skipped for it.
            boolean isSearch = (view.getId() == R.id.search_filter);

            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            int paddingBottom = view.getPaddingBottom();
            int paddingTop = view.getPaddingTop();

            colors = new int[]{
                    disabledColor,
                    isFocusable ? primaryColor : selectedColor,
                    isFocusable ? primaryColor : selectedColor,
                    isFocusable ? primaryColor : selectedColor,
                    selectedColor
            };
            int[] drawablesColors = new int[]{
                    disabledColor,
                    isSearch ? primaryColor : darken(primaryColor),
                    isSearch ? primaryColor : darken(primaryColor),
                    isSearch ? primaryColor : darken(primaryColor),
                    primaryColor
            };

            ColorStateList bgColorStateList = new ColorStateList(states, colors);

            // Update border
            Drawable drawable = view.getBackground();

            // getCurrent() picks the child drawable for the current state out of a state-list
            // background. That child is then wrapped and tinted by state, so a state-list
            // background is reduced to the one child showing at call time.
            if (drawable != null && isFocusable) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, bgColorStateList);
                view.setBackground(drawable);
            }

            if (includeDrawables && !isSearch) {
                // Update compound drawables
                ColorStateList drawablesColorStateList = new ColorStateList(states, drawablesColors);
                // All four compound drawables (left, top, right, bottom) are tinted and set back
                // with intrinsic bounds. Null slots stay null.
                Drawable drawableLeft = ((TextView) view).getCompoundDrawables()[0];
                Drawable drawableTop = ((TextView) view).getCompoundDrawables()[1];
                Drawable drawableRight = ((TextView) view).getCompoundDrawables()[2];
                Drawable drawableBottom = ((TextView) view).getCompoundDrawables()[3];

                if (drawableLeft != null) {
                    drawableLeft = DrawableCompat.wrap(drawableLeft.getCurrent());
                    DrawableCompat.setTintList(drawableLeft, drawablesColorStateList);
                }
                if (drawableTop != null) {
                    drawableTop = DrawableCompat.wrap(drawableTop.getCurrent());
                    DrawableCompat.setTintList(drawableTop, drawablesColorStateList);
                }
                if (drawableRight != null) {
                    drawableRight = DrawableCompat.wrap(drawableRight.getCurrent());
                    DrawableCompat.setTintList(drawableRight, drawablesColorStateList);
                }
                if (drawableBottom != null) {
                    drawableBottom = DrawableCompat.wrap(drawableBottom.getCurrent());
                    DrawableCompat.setTintList(drawableBottom, drawablesColorStateList);
                }

                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
            }

            // The cursor is tinted with undarkened primary through reflection. If that fails, the
            // cursor keeps its default look.
            setCursorDrawableColor((EditText) view, primaryColor);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } else if (view instanceof CirclePageIndicator) {
            ((CirclePageIndicator) view).setFillColor(primaryColor);
            ((CirclePageIndicator) view).setStrokeColor(primaryColor);
        } else if (view instanceof RadioButton || view instanceof TextView) {
            // Only the left compound drawable is kept and tinted. Setting it back with nulls for
            // the other three slots removes any top, right or bottom drawable the view had.
            Drawable drawable = ((TextView) view).getCompoundDrawables()[0];
            if (includeDrawables && drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            ((TextView) view).setTextColor(colorStateList);
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((ImageView) view).setImageDrawable(drawable);
            }
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminate(false);
            // The color filter is applied to the indeterminate drawable between turning
            // indeterminate mode off and back on.
            Drawable drawable = ((ProgressBar) view).getIndeterminateDrawable();
            if (drawable != null) {
                drawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            ((ProgressBar) view).setIndeterminate(true);
        } else if (view instanceof ViewGroup) {
            // Flat ColorDrawable and GradientDrawable backgrounds are replaced with a plain
            // primary ColorDrawable, so any gradient shape or corners are lost. Other drawables
            // are tinted by state, and a view without a background gets a flat primary one.
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                if (drawable instanceof ColorDrawable || drawable instanceof GradientDrawable) {
                    drawable = new ColorDrawable(primaryColor);
                } else {
                    drawable = DrawableCompat.wrap(drawable.getCurrent());
                    DrawableCompat.setTintList(drawable, colorStateList);
                }
                view.setBackground(drawable);
            } else {
                drawable = new ColorDrawable(primaryColor);
                view.setBackground(drawable);
            }
        }
    }

    /**
     * Menu variant: the color comes from getPrimaryColor(true). Primary appears only in the
     * default state, and disabled, checked, pressed and focused all show dark gray. As in
     * setPrimaryColor, only the left compound drawable is kept.
     */
    public static void setMenuPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;

        Context context = view.getContext();
        final int primaryColor = preferences.getPrimaryColor(true);
        int selectedColor = ContextCompat.getColor(context, R.color.dark_gray);

        int[] colors = new int[]{
                selectedColor,
                selectedColor,
                selectedColor,
                selectedColor,
                primaryColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof RadioButton || view instanceof TextView) {
            Drawable drawable = ((TextView) view).getCompoundDrawables()[0];
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            ((TextView) view).setTextColor(colorStateList);
        }
    }


    /**
     * Reaches TextView's private fields by reflection. It reads the cursor drawable resource id
     * from mCursorDrawableRes, then replaces the editor's mCursorDrawable array with two fresh
     * copies of that drawable, each filtered to the color.
     */
    private static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            // Two separate drawables are loaded so that each array slot has its own instance
            // carrying the color filter.
            drawables[0] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[1] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Any failure is swallowed, such as a missing field, a null editor or an invalid
            // resource id, and the cursor is left as it was. Callers get no signal.
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    public static void setAccentColor(View view) {
        setAccentColor(view, false);
    }

    /**
     * Accent version of the state tinting. With ignoreDisabled set, a disabled view keeps the
     * accent color instead of turning gray. The single-argument overload passes false.
     */
    public static void setAccentColor(View view, boolean ignoreDisabled) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;
        final int accentColor = preferences.getAccentColor();

        final int disabledColor =
                ContextCompat.getColor(view.getContext(), R.color.disable_color);

        int[] colors = new int[]{
                ignoreDisabled ? accentColor : disabledColor ,
                darken(accentColor),
                darken(accentColor),
                darken(accentColor),
                accentColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof RadioButton || view instanceof TextView) {
            Drawable drawable = ((TextView) view).getCompoundDrawables()[0];
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            ((TextView) view).setTextColor(colorStateList);
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((ImageView) view).setImageDrawable(drawable);
            }
        } else if (view instanceof ViewGroup && view.isClickable()) {
            StateListDrawable drawable = new StateListDrawable();

            drawable.addState(new int[] { android.R.attr.state_pressed },
                    new ColorDrawable(darken(accentColor)));
            drawable.addState(new int[] { android.R.attr.state_focused },
                    new ColorDrawable(darken(accentColor)));
            drawable.addState(StateSet.WILD_CARD,
                    new ColorDrawable(accentColor));

            view.setBackground(drawable);
        } else {
            // Other views get a flat accent background. The tint list, not the ColorDrawable's own
            // color, then decides what shows in each state.
            Drawable drawable = new ColorDrawable(accentColor);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable, colorStateList);

            view.setBackground(drawable);
        }
    }

    /**
     * Tints a button's right compound drawable and its text. Left, top and bottom drawables are
     * cleared. Disabled, checked, pressed and focused all use darkened primary, so a disabled
     * button is not grayed out.
     */
    public static void setPdfButtonPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;
        final int primaryColor = preferences.getPrimaryColor();

        int[] textColors = new int[]{
                darken(primaryColor),
                darken(primaryColor),
                darken(primaryColor),
                darken(primaryColor),
                primaryColor
        };
        ColorStateList textColorStateList = new ColorStateList(states, textColors);

        if (view instanceof Button) {
            Drawable drawable = ((Button) view).getCompoundDrawables()[2];
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, textColorStateList);
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }

            ((Button) view).setTextColor(textColorStateList);
        }
    }

    /**
     * Calls with isOnlyBackground false, which sets a Button's text color instead of its
     * background tint. For image views the flag has no effect and the image is tinted.
     */
    public static void setImageButtonPrimaryColor(View view) {
        setButtonPrimaryColor(view, false);
    }

    public static void setButtonPrimaryColor(View view, boolean isOnlyBackground) {
        Preferences preferences = Application.getPreferences();
        setButtonPrimaryColor(view, preferences.getPrimaryColor(), isOnlyBackground);
    }

    /**
     * Defaults to background-only tinting with the given color instead of the preference color.
     */
    public static void setButtonPrimaryColor(View view, int normalColor) {
        setButtonPrimaryColor(view, normalColor, true);
    }

    /**
     * The Button branch tints either the background or the text, never both. Background tinting
     * requires the view to be an AppCompatButton and is skipped when there is no background. Image
     * views always get their image tinted.
     */
    public static void setButtonPrimaryColor(View view, final int normalColor, boolean isOnlyBackground) {
        if (view == null) return;
        final int disabledColor = ContextCompat.getColor(view.getContext(), R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                darken(normalColor),
                darken(normalColor),
                darken(normalColor),
                normalColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof Button) {
            if (isOnlyBackground) {
                Drawable drawable = view.getBackground();
                if (drawable != null) {
                    ((AppCompatButton) view).setSupportBackgroundTintList(colorStateList);
                }
            } else {
                ((Button) view).setTextColor(colorStateList);
            }
        } else if (view instanceof ImageButton || view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    }

    /**
     * The same as setButtonPrimaryColor, except the default state is white and only the active
     * states use the darkened color. Both short overloads tint the background only.
     */
    public static void setButtonWhitePrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        setButtonWhitePrimaryColor(view, preferences.getPrimaryColor(), true);
    }

    public static void setButtonWhitePrimaryColor(View view, int normalColor) {
        setButtonWhitePrimaryColor(view, normalColor, true);
    }

    public static void setButtonWhitePrimaryColor(View view, final int normalColor, boolean isOnlyBackground) {
        if (view == null) return;
        final int disabledColor = ContextCompat.getColor(view.getContext(), R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                darken(normalColor),
                darken(normalColor),
                darken(normalColor),
                Color.WHITE
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof Button) {
            if (isOnlyBackground) {
                Drawable drawable = view.getBackground();
                if (drawable != null) {
                    ((AppCompatButton) view).setSupportBackgroundTintList(colorStateList);
                }
            } else {
                ((Button) view).setTextColor(colorStateList);
            }
        } else if (view instanceof ImageButton || view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    }

    public static void setButtonFullPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        setButtonFullPrimaryColor(view, preferences.getPrimaryColor());
    }

    /**
     * For buttons with a state-list background, it restyles the border strokes of the shapes, and
     * the text always gets the state colors. Other backgrounds get an AppCompat tint list, and
     * image views get their image tinted.
     */
    public static void setButtonFullPrimaryColor(View view, final int normalColor) {
        if (view == null) return;

        Context context = view.getContext();
        final int disabledColor = ContextCompat.getColor(context, R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                darken(normalColor),
                darken(normalColor),
                darken(normalColor),
                normalColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof Button) {
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                if (drawable instanceof StateListDrawable) {
                    // This expects the selector to hold at least four GradientDrawable children in
                    // the order disabled, pressed, focused, normal. Reordering the selector items
                    // changes which shape gets which stroke, and a non-gradient child throws
                    // ClassCastException.
                    DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
                    if (dcs != null) {
                        Drawable[] drawableItems = dcs.getChildren();
                        GradientDrawable shapeDisabled = (GradientDrawable) drawableItems[0];
                        GradientDrawable shapePressed = (GradientDrawable) drawableItems[1];
                        GradientDrawable shapeFocused = (GradientDrawable) drawableItems[2];
                        GradientDrawable shapeNormal = (GradientDrawable) drawableItems[3];

                        // The stroke width comes from btn_stroke_width, so every state shape gets
                        // the same border thickness.
                        int px = context.getResources().getDimensionPixelSize(R.dimen.btn_stroke_width);

                        shapeDisabled.setStroke(px, disabledColor);
                        shapePressed.setStroke(px, darken(normalColor));
                        shapeFocused.setStroke(px, darken(normalColor));
                        shapeNormal.setStroke(px, normalColor);
                    }
                } else {
                    ((AppCompatButton) view).setSupportBackgroundTintList(colorStateList);
                }
            }

            ((Button) view).setTextColor(colorStateList);
        } else if (view instanceof ImageButton || view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    }

    public static void setWidgetPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        setWidgetPrimaryColor(view, preferences.getPrimaryColor());
    }

    /**
     * Container version. For a state-list background, it expects three GradientDrawable children
     * in the order pressed, focused, normal, and sets their fill colors and a shared corner
     * radius. Any other background is replaced with a flat color tinted by state. A view with no
     * background, or one that is not a ViewGroup, is left alone.
     */
    public static void setWidgetPrimaryColor(View view, final int normalColor) {
        if (view == null) return;
        Context context = view.getContext();

        final int disabledColor =
                ContextCompat.getColor(context, R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                darken(normalColor),
                darken(normalColor),
                darken(normalColor),
                normalColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof ViewGroup) {
            Drawable drawable = view.getBackground();

            if (drawable != null) {
                if (drawable instanceof StateListDrawable) {
                    DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
                    if (dcs != null) {
                        Drawable[] drawableItems = dcs.getChildren();
                        GradientDrawable shapePressed = (GradientDrawable) drawableItems[0];
                        GradientDrawable shapeFocused = (GradientDrawable) drawableItems[1];
                        GradientDrawable shapeNormal = (GradientDrawable) drawableItems[2];

                        // The corner radius is reapplied to each shape from frame_radius, so all
                        // states keep the same rounded outline.
                        int corners = context.getResources().getDimensionPixelSize(R.dimen.frame_radius);

                        shapePressed.setColor(darken(normalColor));
                        shapePressed.setCornerRadius(corners);
                        shapeFocused.setColor(darken(normalColor));
                        shapeFocused.setCornerRadius(corners);
                        shapeNormal.setColor(normalColor);
                        shapeNormal.setCornerRadius(corners);
                    }
                } else {
                    drawable = new ColorDrawable(normalColor);
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTintList(drawable, colorStateList);

                    view.setBackground(drawable);
                }
            }
        }
    }

    public static void setButtonAccentColor(View view, boolean isOnlyBackground) {
        Preferences preferences = Application.getPreferences();
        setButtonAccentColor(view, preferences.getAccentColor(), isOnlyBackground);
    }

    /**
     * Defaults to background-only tinting with the given color as the default state.
     */
    public static void setButtonAccentColor(View view, int normalColor) {
        setButtonAccentColor(view, normalColor, true);
    }

    /**
     * The default state uses normalColor, but pressed, checked and focused use the darkened
     * preference accent, not a darkened normalColor. With the preference accent at (200, 100, 50)
     * and any normalColor, pressing shows (140, 70, 35).
     */
    private static void setButtonAccentColor(View view, final int normalColor, boolean isOnlyBackground) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;
        final int accentColor = preferences.getAccentColor();

        final int disabledColor = ContextCompat.getColor(view.getContext(), R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                darken(accentColor),
                darken(accentColor),
                darken(accentColor),
                normalColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof Button) {
            if (isOnlyBackground) {
                Drawable drawable = view.getBackground();
                if (drawable != null) {
                    ((AppCompatButton) view).setSupportBackgroundTintList(colorStateList);
                }
            } else {
                ((Button) view).setTextColor(colorStateList);
            }
        } else if (view instanceof ImageButton || view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.getCurrent());
                DrawableCompat.setTintList(drawable, colorStateList);
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    }

    /**
     * Button tint only: checked is primary, disabled is gray, and every other state is dark gray.
     * The view must be an AppCompatRadioButton, or the cast throws.
     */
    public static void setRadioButtonPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;
        Context context = view.getContext();

        final int primaryColor = preferences.getPrimaryColor();
        int selectedColor = ContextCompat.getColor(context, R.color.dark_gray);
        final int disabledColor = ContextCompat.getColor(context, R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                primaryColor,
                selectedColor,
                selectedColor,
                selectedColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        ((AppCompatRadioButton) view).setSupportButtonTintList(colorStateList);
    }

    /**
     * Tints every layer of the progress drawable flat primary, with no state colors. Each wrapped
     * layer is set back under its own layer id. The early return limits this to
     * AppCompatRatingBar, but the progress drawable must still be a LayerDrawable.
     */
    public static void setRatingBarPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;

        if (!(view instanceof AppCompatRatingBar)) return;

        final int primaryColor = preferences.getPrimaryColor();

        LayerDrawable progressDrawable = (LayerDrawable) ((RatingBar) view).getProgressDrawable();
        for (int i = 0; i < progressDrawable.getNumberOfLayers(); i++) {
            Drawable drawable = progressDrawable.getDrawable(i);
            drawable = DrawableCompat.wrap(drawable.getCurrent());
            DrawableCompat.setTint(drawable, primaryColor);
            progressDrawable.setDrawableByLayerId(progressDrawable.getId(i), drawable);
        }
    }

    /**
     * The same scheme as the radio button, applied through AppCompatCheckBox. Other view types
     * throw on the cast.
     */
    public static void setCheckBoxPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;
        Context context = view.getContext();

        final int primaryColor = preferences.getPrimaryColor();
        int selectedColor = ContextCompat.getColor(context, R.color.dark_gray);
        final int disabledColor = ContextCompat.getColor(context, R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                primaryColor,
                selectedColor,
                selectedColor,
                selectedColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        ((AppCompatCheckBox) view).setSupportButtonTintList(colorStateList);
    }

    /**
     * Only link spans change color. Plain text keeps its color, and non-TextViews are ignored.
     */
    public static void setLinksPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;
        if (!(view instanceof TextView)) return;

        final int primaryColor = preferences.getPrimaryColor();

        final int disabledColor = ContextCompat.getColor(view.getContext(), R.color.disable_color);

        int[] colors = new int[]{
                disabledColor,
                darken(primaryColor),
                darken(primaryColor),
                darken(primaryColor),
                primaryColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        ((TextView) view).setLinkTextColor(colorStateList);
    }

    public static void setCheckInButtonPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        setCheckInButtonPrimaryColor(view, preferences.getPrimaryColor());
    }

    /**
     * Unlike setButtonFullPrimaryColor, the disabled shape keeps the normal fill with a darkened
     * stroke, and the tint list has no gray. A disabled check-in button therefore looks like a
     * pressed one, not grayed out. The selector is again expected to hold four GradientDrawables:
     * disabled, pressed, focused, normal.
     */
    public static void setCheckInButtonPrimaryColor(View view, final int normalColor) {
        if (view == null) return;
        Context context = view.getContext();

        int[] colors = new int[]{
                darken(normalColor),
                darken(normalColor),
                darken(normalColor),
                darken(normalColor),
                normalColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (view instanceof Button) {
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                if (drawable instanceof StateListDrawable) {
                    DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
                    if (dcs != null) {
                        Drawable[] drawableItems = dcs.getChildren();
                        GradientDrawable shapeDisabled = (GradientDrawable) drawableItems[0];
                        GradientDrawable shapePressed = (GradientDrawable) drawableItems[1];
                        GradientDrawable shapeFocused = (GradientDrawable) drawableItems[2];
                        GradientDrawable shapeNormal = (GradientDrawable) drawableItems[3];

                        int px = context.getResources().getDimensionPixelSize(R.dimen.btn_stroke_width);

                        shapeDisabled.setStroke(px, darken(normalColor));
                        shapeDisabled.setColor(normalColor);

                        shapePressed.setStroke(px, darken(normalColor));
                        shapeFocused.setStroke(px, darken(normalColor));
                        shapeNormal.setStroke(px, normalColor);
                    }
                } else {
                    ((AppCompatButton) view).setSupportBackgroundTintList(colorStateList);
                }
            }

            ((Button) view).setTextColor(colorStateList);
        }
    }

    /**
     * The status bar gets the accent color darkened by 10%. A channel of 200 becomes 180.
     */
    public static void setAccentStatusBar(SystemBarTintManager tintManager) {
        Preferences preferences = Application.getPreferences();
        if (tintManager == null) return;

        final int accentColor = preferences.getAccentColor();

        tintManager.setTintColor(darken(accentColor, 0.1));
    }

    /**
     * Despite the name, this draws the accent color: a top-to-bottom gradient from accent to a 50%
     * lighter accent, with square corners.
     */
    public static void setGradientPrimaryColor(View view) {
        Preferences preferences = Application.getPreferences();
        if (view == null) return;

        final int accentColor = preferences.getAccentColor();

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{accentColor, lighten(accentColor)});
        gd.setCornerRadius(0f);

        view.setBackground(gd);
    }

    /**
     * Scales each RGB channel by 1.5, caps it at 255 and keeps alpha. For example, (200, 100, 0)
     * becomes (255, 150, 0). Black stays black because the increase is proportional to the
     * channel.
     */
    private static int lighten(int color) {
        double fraction = 0.5;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Scales each RGB channel down by the fraction and keeps alpha. With 0.3, (200, 100, 50)
     * becomes (140, 70, 35).
     */
    private static int darken(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    private static int darken(int color) {
        return darken(color, 0.3);
    }

    /**
     * Truncates toward zero. For example, 51 with 0.3 gives 35.7, which becomes 35. The floor at 0
     * only matters for fractions above 1.
     */
    private static int darkenColor(int color, double fraction) {
        return (int) Math.max(color - (color * fraction), 0);
    }

    private static int lightenColor(int color, double fraction) {
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Looks up the framework dimension status_bar_height in the "android" package. getIdentifier
     * returns 0 when it is missing, and the method then returns 0 instead of throwing.
     */
    public static int getStatusBarHeight(Activity context) {
        int statusBarHeight = 0;

        int resourceId = context
                .getResources()
                .getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    /**
     * Does the same lookup as getStatusBarHeight, but accepts any Context.
     */
    public static int getStatusBarHeightForMenu(Context context) {
        int statusBarHeight = 0;

        int resourceId = context
                .getResources()
                .getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    /**
     * A clickable span whose color depends on a pressed flag. It does not set that flag itself;
     * whatever handles the touch must call setPressed and then trigger a redraw.
     */
    public static class ClickSpan extends ClickableSpan {
        /**
         * May be null, in which case clicks do nothing.
         */
        private OnClickListener mListener;
        /**
         * The color used when not pressed, captured from the TextView when clickify runs.
         */
        private final int normalColor;
        private final boolean underlineText;
        private final boolean boldText;
        private boolean mIsPressed;

        public ClickSpan(OnClickListener listener, int normalColor, final boolean underlineText, final boolean boldText) {
            mListener = listener;
            this.normalColor = normalColor;
            this.underlineText = underlineText;
            this.boldText = boldText;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) mListener.onClick(widget);
        }

        public void setPressed(boolean pressed) {
            mIsPressed = pressed;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint textPaint) {
            // The superclass applies the default link color and underline. The three setters below
            // override both, so the span ignores the view's link color.
            super.updateDrawState(textPaint);

            // Preferences are read on every draw, so a changed primary color shows the next time
            // the span is redrawn while pressed.
            Preferences preferences = Application.getPreferences();
            final int textColor = mIsPressed ? darken(preferences.getPrimaryColor()) : normalColor;

            textPaint.setColor(textColor);
            textPaint.setUnderlineText(underlineText);
            textPaint.setFakeBoldText(boldText);
        }

        public interface OnClickListener {
            void onClick(View widget);
        }
    }
}
