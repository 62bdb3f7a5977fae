/*
 * Asks a yes or no question about an emergency action in a frameless, full-width dialog and
 * reports the answer through an optional callback. Yes and no dismiss the dialog first and then
 * pass true or false to the listener; the close button dismisses without calling it. The host must
 * be a BaseActivity. The fragment takes a RealmHelper from it on attach and the navigator when the
 * view is built, and drops both when the view is destroyed.
 */
package com.torsalia.urbani.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.torsalia.urbani.Navigator;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.Logger;

/**
 * Custom dialog, designed for displaying an emergency action.
 * After action selection (yes/no), implicitly dialog is dismissed.
 */
public class EmergencyQuestionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Receives true for yes and false for no; closing sends nothing.
     */
    public interface OnEmergencyQuestionListener {
        void onEmergencyQuestion(boolean  isYes);
    }

    /**
     * Optional: with no listener, answers only dismiss the dialog. Because the instance is
     * retained, a listener set here stays set across configuration changes.
     */
    private OnEmergencyQuestionListener onEmergencyQuestionListener;

    public void setOnEmergencyQuestionListener(final OnEmergencyQuestionListener onEmergencyQuestionListener){
        this.onEmergencyQuestionListener = onEmergencyQuestionListener;
    }

    protected BaseActivity activity;
    protected Navigator navigator;

    private RealmHelper realmHelper;

    private Button yesButton;
    private Button noButton;
    private ImageButton btnClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request a window without a frame
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
        // Keeps the fragment's state across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        // super.onAttach runs first; after that, a host that is not a BaseActivity is rejected
        // with IllegalArgumentException.
        super.onAttach(context);
        Logger.d("Fragment %s attaching to %s", this, context);
        if (!(context instanceof BaseActivity))
            throw new IllegalArgumentException("BaseFragment works only with BaseActivity");

        activity = (BaseActivity) context;

        // Fetched on each attach and cleared in onDestroyView, so it is null once the view is
        // gone, even while the fragment is still attached.
        realmHelper = activity.getRealmHelper();
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Widens the window to full width on every resume, in addition to the layout set in onStart.
     */
    @Override
    public void onResume() {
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.emergency_question_dialog, container, false);

        getDialog().setCanceledOnTouchOutside(false);

        navigator = activity.getNavigator();

        yesButton = (Button) rootView.findViewById(R.id.yes_btn);
        noButton = (Button) rootView.findViewById(R.id.no_btn);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        yesButton.setOnClickListener(this);
        // Yes is marked selected. All three buttons route to onClick, which tells them apart by
        // view id.
        yesButton.setSelected(true);
        noButton.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clear the dismiss message so a retained dialog survives view recreation
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        yesButton.setOnClickListener(null);
        yesButton = null;

        realmHelper = null;

        noButton.setOnClickListener(null);
        noButton = null;

        btnClose.setOnClickListener(null);
        btnClose = null;

        navigator = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.d("Fragment %s detaching from %s", this, activity);
        activity = null;
        super.onDetach();
    }

    /**
     * Example: tapping no dismisses and then calls onEmergencyQuestion(false); with no listener
     * set, only the dismiss happens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yes_btn:
                dismiss();
                if(onEmergencyQuestionListener != null){
                    onEmergencyQuestionListener.onEmergencyQuestion(true);
                }
                break;
            case R.id.no_btn:
                dismiss();
                if(onEmergencyQuestionListener != null){
                    onEmergencyQuestionListener.onEmergencyQuestion(false);
                }
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }
}
