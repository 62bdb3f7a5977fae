/*
 * Shows a frameless, full-width dialog fragment with an optional title, a scrollable message and
 * two or three buttons, built through the nested Builder. The Builder gathers texts and click
 * listeners in a DialogData. Its create makes a new dialog, hands it the listeners, calls display
 * with the data and adds it to the fragment manager. display only stores the data until the view
 * exists. onCreateView then picks the button views, applies the data through formatView and
 * attaches the listeners. A third button text decides the layout: with it the three-button row is
 * used, without it the two-button row.
 */
package com.torsalia.urbani.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsalia.urbani.Navigator;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;

/**
 * Custom dialog with an optional title, a message and two or three buttons.
 */
public class CustomDialog extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach; onCreateView reads the navigator from it, so the
     * fragment must be attached before its view is built.
     */
    protected BaseActivity activity;
    protected Navigator navigator;

    private TextView titleView;
    private TextView contentView;

    private View titleSepar;

    private LinearLayout twoButtons;
    private LinearLayout threeButtons;

    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;

    private View.OnClickListener firstListener;
    private View.OnClickListener secondListener;
    private View.OnClickListener thirdListener;

    /**
     * True only between onCreateView and onDestroyView; formatView checks it, so a display call
     * before the view exists, or after it is gone, only stores the data.
     */
    private boolean isContentVisible;

    /**
     * Must be set through display before onCreateView runs, which reads it without a null check.
     */
    private DialogData dialogData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request a window without a frame
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
        // Keeps the fragment's state across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.custom_dialog, container, false);

        getDialog().setCanceledOnTouchOutside(false);

        navigator = activity.getNavigator();

        titleView = (TextView) rootView.findViewById(R.id.titleText);
        contentView = (TextView) rootView.findViewById(R.id.content_text);

        titleSepar = (View) rootView.findViewById(R.id.title_separator);

        twoButtons = (LinearLayout) rootView.findViewById(R.id.two_buttons);
        threeButtons = (LinearLayout) rootView.findViewById(R.id.three_buttons);

        // Without a third button text the first and second buttons come from the two-button row
        // (negative and positive ids); with one, they come from the three-button row. The third
        // button is looked up either way, so the layout must contain it.
        firstButton = (Button) ViewUtils.find(rootView, dialogData.getThirdButton() ==  null ? R.id.negative_button : R.id.first_btn);
        secondButton = (Button) ViewUtils.find(rootView, dialogData.getThirdButton() ==  null ?  R.id.positive_button : R.id.second_btn);
        thirdButton = (Button) ViewUtils.find(rootView, R.id.third_btn);

        secondButton.setSelected(true);

        contentView.setMovementMethod(new ScrollingMovementMethod());

        isContentVisible = true;

        ViewUtils.setButtonAccentColor(secondButton, true);
        ViewUtils.setButtonFullPrimaryColor(firstButton);
        ViewUtils.setButtonFullPrimaryColor(thirdButton);

        formatView();

        // Listeners come from the setters and are attached after formatView, so they must be set
        // before the view is created. Nothing in this class dismisses the dialog on a click.
        firstButton.setOnClickListener(firstListener);
        secondButton.setOnClickListener(secondListener);
        thirdButton.setOnClickListener(thirdListener);

        return rootView;
    }

    /**
     * Writes dialogData into the views, but only while they exist. A null title hides both the
     * title and its separator, a null message leaves the layout's own text, and a null first or
     * second text hides that button. Example: title null, first and second texts set, third null
     * gives no title row and two visible buttons in the two-button row.
     */
    private void formatView() {
        if (isContentVisible) {
            if (dialogData.getTitleText() != null) {
                titleView.setText(dialogData.getTitleText());
            } else {
                titleView.setVisibility(View.GONE);
                titleSepar.setVisibility(View.GONE);
            }

            if (dialogData.getMessageText() != null) {
                contentView.setText(dialogData.getMessageText());
            }

            if (dialogData.getFirstButton() !=  null) {
                firstButton.setVisibility(View.VISIBLE);
                firstButton.setText(dialogData.getFirstButton());
            } else {
                firstButton.setVisibility(View.GONE);
            }
            if (dialogData.getSecondButton() !=  null) {
                secondButton.setVisibility(View.VISIBLE);
                secondButton.setText(dialogData.getSecondButton());
            } else {
                secondButton.setVisibility(View.GONE);
            }

            if (dialogData.getThirdButton() !=  null) {
                twoButtons.setVisibility(View.GONE);
                threeButtons.setVisibility(View.VISIBLE);
                thirdButton.setText(dialogData.getThirdButton());
            } else {
                threeButtons.setVisibility(View.GONE);
                twoButtons.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clear the dismiss message so a retained dialog survives view recreation
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        // Listeners are removed and view references dropped so the retained instance keeps no
        // views between view recreations; with isContentVisible false, later display calls skip
        // the views.
        firstButton.setOnClickListener(null);
        firstButton = null;
        secondButton.setOnClickListener(null);
        secondButton = null;
        thirdButton.setOnClickListener(null);
        thirdButton = null;

        titleView = null;
        contentView = null;

        isContentVisible = false;

        navigator = null;

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.d("Fragment %s attaching to %s", this, activity);
        if (!(activity instanceof BaseActivity))
            throw new IllegalArgumentException("BaseFragment works only with BaseActivity");
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onDetach() {
        Logger.d("Fragment %s detaching from %s", this, activity);
        activity = null;
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
    }

    /**
     * Stores the data for the next onCreateView and applies it at once if the view already exists.
     * Listeners inside the data are not read here.
     */
    public void display(DialogData dialogData) {
        this.dialogData = dialogData;
        formatView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start and sizes the window to full width, with its height wrapping the
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setFirstButtonListener(View.OnClickListener listener) {
        this.firstListener = listener;
    }

    public void setSecondButtonListener(View.OnClickListener listener) {
        this.secondListener = listener;
    }

    public void setThirdButtonListener(View.OnClickListener listener) {
        this.thirdListener = listener;
    }

    /**
     * A null or empty tag falls back to "DIALOG_TAG". If another fragment already holds the tag,
     * it is dismissed and this one is added. If this same instance holds it, nothing happens, so
     * showing twice adds no duplicate. commitAllowingStateLoss lets the add go through even after
     * the host saved its state.
     */
    void show(String tag, FragmentManager fragmentManager) {

        if (tag == null || tag.isEmpty()) {
            tag = "DIALOG_TAG";
        }

        final DialogFragment dial = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (this != dial) {
            if (dial != null) {
                dial.dismiss();
            }
            fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Custom dialog builder for handling three / two buttons
     * dialog, in a unitary mode.
     */

    public static class Builder {

        /**
         * Cast from the constructor's Context, so that context must be a BaseActivity or the
         * constructor throws ClassCastException; used to resolve string resources.
         */
        private final BaseActivity context;
        private DialogData dialogData = null;

        private CustomDialog dialog = null;
        private String tag = null;

        public Builder(Context context) {
            this.context = (BaseActivity) context;
            this.dialogData = new DialogData();
        }

        public Builder(Context context, String fragmentTag) {
            this.context = (BaseActivity) context;
            this.dialogData = new DialogData();
            this.tag = fragmentTag;
        }

        /**
         * Does nothing until create has run. After that it dismisses the dialog and drops both the
         * dialog and the data, so this builder's setters and create can no longer be used and a
         * new Builder is needed.
         */
        public void dismiss() {
            if (this.dialog != null) {
                dialog.dismiss();
                dialog = null;
                dialogData = null;
                System.gc();
            }
        }

        public CustomDialog getCustomDialog() {
            return dialog;
        }

        public Builder setMessage(@StringRes int stringId) {
            dialogData.setMessageText(context.getString(stringId));
            return this;
        }

        public Builder setMessage(String message) {
            dialogData.setMessageText(message);
            return this;
        }

        public Builder setTitle(@StringRes int stringId) {
            dialogData.setTitleText(context.getString(stringId));
            return this;
        }

        public Builder setTitle(String message) {
            dialogData.setTitleText(message);
            return this;
        }

        /**
         * Negative, positive and neutral fill the first, second and third slots. Button texts are
         * only taken as resource ids, and setting the neutral text switches the dialog to the
         * three-button row.
         */
        public Builder setNegativeButton(@StringRes int stringId, View.OnClickListener listener) {
            dialogData.setFirstButton(context.getString(stringId));
            dialogData.setFirstListener(listener);
            return this;
        }

        public Builder setPositiveButton(@StringRes int stringId, View.OnClickListener listener) {
            dialogData.setSecondButton(context.getString(stringId));
            dialogData.setSecondListener(listener);
            return this;
        }

        public Builder setNeutralButton(@StringRes int stringId, View.OnClickListener listener) {
            dialogData.setThirdButton(context.getString(stringId));
            dialogData.setThirdListener(listener);
            return this;
        }

        /**
         * Each call makes a new CustomDialog from the current data. Listeners are set before
         * display and show so that onCreateView finds them, and a shared tag makes show replace an
         * earlier dialog still holding it.
         */
        public Builder create(FragmentManager fragmentManager) {
            dialog = new CustomDialog();
            dialog.setFirstButtonListener(dialogData.getFirstListener());
            dialog.setSecondButtonListener(dialogData.getSecondListener());
            dialog.setThirdButtonListener(dialogData.getThirdListener());
            dialog.display(dialogData);
            dialog.show(tag, fragmentManager);

            return this;
        }


    }


}
