/*
 * Shows a frameless confirmation dialog with a title, a message parsed as HTML, and two buttons
 * that the fragment handles itself. display stores the page id, title and message, and writes them
 * into the view if it exists. onCreateView does the same write after binding the views, so display
 * may come before or after the view is built. OK dismisses and then asks the navigator to go back
 * to the stored page id; cancel only dismisses.
 */
package com.torsalia.urbani.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torsalia.urbani.Navigator;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;

/**
 * Confirmation dialog showing a title and an HTML message. OK dismisses
 * the dialog and navigates back to the given page, cancel only dismisses it.
 */
public class EditDialog extends DialogFragment implements View.OnClickListener {

    protected BaseActivity activity;
    protected Navigator navigator;

    private TextView titleView;
    private TextView contentView;

    private Button okButton;
    private Button cancelButton;

    /**
     * True only between onCreateView and onDestroyView, keeping formatView away from views that
     * are not there.
     */
    private boolean isContentVisible;

    private String content;
    private String title;
    /**
     * Page id passed to navigator.vsBackTo when OK is pressed; it stays 0 if display was never
     * called.
     */
    private int backPageId;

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
        View rootView = inflater.inflate(R.layout.edit_dialog, container, false);

        getDialog().setCanceledOnTouchOutside(false);

        // Taken from the host on each view creation and cleared in onDestroyView, so onClick
        // depends on the view still being alive.
        navigator = activity.getNavigator();

        titleView = (TextView) rootView.findViewById(R.id.titleText);
        contentView = (TextView) rootView.findViewById(R.id.content_text);
        okButton = (Button) rootView.findViewById(R.id.ok_btn);

        okButton.setOnClickListener(this);
        okButton.setSelected(true);

        cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        contentView.setMovementMethod(new ScrollingMovementMethod());

        isContentVisible = true;

        ViewUtils.setButtonAccentColor(okButton, true);
        ViewUtils.setButtonPrimaryColor(cancelButton, false);

        formatView();

        return rootView;
    }

    private void formatView() {
        if (isContentVisible) {
            titleView.setText(title);

            // A null message goes straight to setText, which shows no text; any other value is
            // parsed as HTML, so "<b>x</b>" renders a bold x. A null title likewise shows empty.
            contentView.setText(content != null ? Html.fromHtml(content) : content);
        }
    }

    @Override
    public void onResume() {
        // Widens the window to full width on every resume, in addition to the full-width,
        // wrap-height layout set in onStart.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clear the dismiss message so a retained dialog survives view recreation
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        okButton.setOnClickListener(null);
        okButton = null;
        cancelButton.setOnClickListener(null);
        cancelButton = null;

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
    public void onClick(View v) {
        // Both branches dismiss first; only OK then navigates, using the backPageId stored by
        // display.
        switch (v.getId()) {
            case R.id.ok_btn:
                dismiss();
                navigator.vsBackTo(backPageId);
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
        }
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
     * Safe to call before the view exists, because the values are kept and applied in
     * onCreateView.
     */
    public void display(int backPageId,
                        String title,
                        String content) {
        this.backPageId =backPageId;
        this.title = title;
        this.content = content;
        formatView();
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
