package com.torsalia.urbani.gui.dialog;

import android.os.Bundle;
import android.view.View;

import com.torsalia.urbani.R;

/**
 * Offers the satisfaction survey from the care plan of a finished visit. Take survey loads the
 * survey the same way the care plan's survey link does; Later only closes the dialog.
 */
public class SurveyDialog extends CustomDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogData dialogData = new DialogData();
        dialogData.setTitleText(getString(R.string.feedback));
        dialogData.setMessageText(getString(R.string.survey_dialog_message));
        dialogData.setFirstButton(getString(R.string.dialog_later));
        dialogData.setSecondButton(getString(R.string.survey_dialog_take));

        setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Only the care plan opened from provider notes offers this dialog.
                navigator.getVisitSurveyAndGo(true);
            }
        });
        display(dialogData);
    }
}
