package com.torsalia.urbani.gui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.Logger;

/**
 * Asks the user to update the app from the store. A required update (heartbeat 426) cannot be
 * dismissed, so the app stays blocked until it is updated. An optional one has Later, which stops
 * the notice for this app version.
 */
public class NeedUpdateDialogFragment extends CustomDialog {

    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_IS_REQUIRED = "EXTRA_IS_REQUIRED";

    public static NeedUpdateDialogFragment create(String message, boolean isRequired) {
        final NeedUpdateDialogFragment fragment = new NeedUpdateDialogFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        args.putBoolean(EXTRA_IS_REQUIRED, isRequired);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String message = getArguments().getString(EXTRA_MESSAGE);
        final boolean isRequired = getArguments().getBoolean(EXTRA_IS_REQUIRED);
        setCancelable(!isRequired);

        DialogData dialogData = new DialogData();
        dialogData.setMessageText(TextUtils.isEmpty(message) ? getString(R.string.need_update_message) : message);
        dialogData.setSecondButton(getString(R.string.need_update_button));
        if (!isRequired) {
            dialogData.setFirstButton(getString(R.string.dialog_later));
            setFirstButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is stored per app version, so the next version asks again.
                    activity.getPreferences().setUpdateShowAgain(false);
                    dismiss();
                }
            });
        }
        setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStorePage();
                // A required update stays on screen for when the user comes back without updating.
                if (!isRequired) {
                    dismiss();
                }
            }
        });
        display(dialogData);
    }

    /**
     * The market: URI fails when no store app is installed; the store's web page is opened then.
     */
    private void openStorePage() {
        String packageName = activity.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Logger.e(e);
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
