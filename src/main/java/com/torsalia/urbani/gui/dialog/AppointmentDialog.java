/*
 * Dialog fragment that shows an appointment's service, date and local start–end time, with
 * Check-in and Cancel buttons; Check-in dismisses the dialog and asks the navigator to check in by
 * appointment id. display stores the values, and formatView draws them only while isContentVisible
 * is true, which is set in onCreateView and cleared in onDestroyView. As a result display can be
 * called before the view exists, and the stored values are drawn once it is created. The instance
 * is retained across configuration changes and may attach only to a BaseActivity.
 */
package com.torsalia.urbani.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppointmentDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    protected BaseActivity activity;
    /**
     * Taken from the activity in onCreateView and nulled in onDestroyView, so it is available only
     * while the view exists.
     */
    protected Navigator navigator;
    private TextView textViewService;
    private TextView textViewDate;
    private TextView textViewDuration;
    private String appointmentId;
    /**
     * Raw server start time, as given to display.
     */
    private String date;
    private String service;
    /**
     * Minutes added to the start time to get the end time.
     */
    private int duration;
    private Button okButton;
    private Button cancelButton;
    /**
     * True only between onCreateView and onDestroyView, meaning the text views can be written.
     */
    private boolean isContentVisible;
    /**
     * Its zone is set to GMT in the constructor, so server times are read as GMT and then
     * formatted in the default zone.
     */
    private SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * The "aa" marker takes the last two characters of each formatted time, which
     * getTimeFormattedString shrinks.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());

    public AppointmentDialog() {
        super();
        dateFormatServer.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * A start of 14:00:00 GMT with duration 30 gives an end 30 minutes later; both are shown in
     * the device's zone, with the date in textViewDate and the time range in textViewDuration.
     */
    private void formatView() {
        if (isContentVisible) {
            textViewService.setText(service);
            try {
                Date startDate = dateFormatServer.parse(date);
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTime(startDate);
                calendar.add(Calendar.MINUTE, duration);
                Date endDate = calendar.getTime();
                textViewDate.setText(dateFormat.format(startDate));
                SpannableStringBuilder formattedDateTime = getTimeFormattedString(startDate, endDate);
                if (formattedDateTime != null) {
                    textViewDuration.setText(formattedDateTime);
                } else {
                    textViewDuration.setText(date);
                }
            } catch (ParseException e) {
                // On a parse failure, the raw string goes to the date view and the duration view
                // keeps its previous text.
                textViewDate.setText(date);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
        // Retaining the instance keeps service, date, duration and id across rotation, while the
        // views are rebuilt and refilled in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_appointment, container, false);
        // Tapping outside does not close the dialog; only the two buttons do.
        getDialog().setCanceledOnTouchOutside(false);
        navigator = activity.getNavigator();
        textViewService = (TextView) rootView.findViewById(R.id.service_name);
        textViewDate = (TextView) rootView.findViewById(R.id.date);
        textViewDuration = (TextView) rootView.findViewById(R.id.duration);
        okButton = (Button) rootView.findViewById(R.id.check_in_btn);
        okButton.setOnClickListener(this);
        okButton.setSelected(true);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        isContentVisible = true;
        ViewUtils.setButtonAccentColor(okButton, true);
        ViewUtils.setButtonPrimaryColor(cancelButton, false);
        // Draws any values that display stored before the view existed.
        formatView();
        return rootView;
    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Widens the window to full width before super.onResume.
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // For a retained dialog, clearing the dismiss message stops the dialog's teardown on
            // rotation from dismissing and removing the fragment.
            dialog.setDismissMessage(null);
        }
        // Releases the views; with isContentVisible set to false, later display calls only store
        // values.
        okButton.setOnClickListener(null);
        okButton = null;
        cancelButton.setOnClickListener(null);
        cancelButton = null;
        textViewService = null;
        textViewDate = null;
        textViewDuration = null;
        isContentVisible = false;
        navigator = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity act) {
        Logger.d("Fragment %s attaching to %s", this, act);
        // Rejects any other host before super.onAttach, since onCreateView needs
        // BaseActivity.getNavigator.
        if (!(act instanceof BaseActivity)) {
            throw new IllegalArgumentException("BaseFragment works only with BaseActivity");
        }
        super.onAttach(act);
        this.activity = (BaseActivity) act;

    }

    @Override
    public void onDetach() {
        Logger.d("Fragment %s detaching from %s", this, activity);
        this.activity = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.check_in_btn:
                // Check-in closes the dialog, then passes the stored appointmentId to the
                // navigator.
                dismiss();
                navigator.getAppointmentAndCheckIn(appointmentId);
                break;

            default:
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
     * Stores the values and redraws them immediately if the view exists; otherwise they are drawn
     * in onCreateView.
     */
    public void display(String serviceName, String date, int duration, String appointmentId) {
        this.service = serviceName;
        this.date = date;
        this.duration = duration;
        this.appointmentId = appointmentId;
        formatView();
    }

    /**
     * Returns null if either time is null; otherwise it gives start and end joined by a spaced em
     * dash, such as "02:00 PM — 02:30 PM", with each trailing two-character marker shown at 70%
     * size.
     */
    private SpannableStringBuilder getTimeFormattedString(Date startTime, Date finishTime) {
        SpannableStringBuilder result = null;
        if (startTime != null && finishTime != null) {
            Spannable startTimeFormatted = new SpannableString(timeFormat.format(startTime));
            Spannable finishTimeFormatted = new SpannableString(" \u2014 " + timeFormat.format(finishTime));
            SpannableStringBuilder builder = new SpannableStringBuilder();
            startTimeFormatted.setSpan(new RelativeSizeSpan(0.7f), startTimeFormatted.length() - 2, startTimeFormatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            finishTimeFormatted.setSpan(new RelativeSizeSpan(0.7f), finishTimeFormatted.length() - 2, finishTimeFormatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = builder.append(startTimeFormatted).append(finishTimeFormatted);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets width to match the parent and height to wrap the content on each start.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
