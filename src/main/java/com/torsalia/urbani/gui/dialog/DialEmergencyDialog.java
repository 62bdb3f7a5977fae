package com.torsalia.urbani.gui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.Logger;

/**
 * Shown after the user confirms an emergency: the visit cannot help, so it offers to call the
 * emergency number. Call opens the dialer with the number filled in; nothing is dialled unasked.
 */
public class DialEmergencyDialog extends CustomDialog {

    private static final String EMERGENCY_NUMBER = "tel:911";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogData dialogData = new DialogData();
        dialogData.setTitleText(getString(R.string.dial_emergency_title));
        dialogData.setMessageText(getString(R.string.dial_emergency_message));
        dialogData.setFirstButton(getString(R.string.profile_alert_cancel));
        dialogData.setSecondButton(getString(R.string.dial_emergency_call));

        setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices without telephony have no dialer.
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(EMERGENCY_NUMBER)));
                } catch (ActivityNotFoundException e) {
                    Logger.e(e);
                }
                dismiss();
            }
        });
        display(dialogData);
    }
}
