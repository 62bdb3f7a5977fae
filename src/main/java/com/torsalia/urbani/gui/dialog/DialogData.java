/*
 * Holds the texts and click listeners for one CustomDialog as plain getter and setter pairs with
 * no checks. A null text means that part is absent: CustomDialog hides the title, hides a first or
 * second button whose text is null, and uses the two-button row when the third text is null.
 */
package com.torsalia.urbani.gui.dialog;

import android.view.View;

/**
 * Model of custom dialog data.
 * Used for diff dialogs management.
 */
public class DialogData {

    /**
     * Button texts by slot: the Builder puts negative in first, positive in second and neutral in
     * third.
     */
    private String firstButton = null;
    private String secondButton = null;
    private String thirdButton = null;
    private String titleText = null;
    private String messageText;

    /**
     * Read only by the Builder, which passes them to the dialog's listener setters.
     */
    private View.OnClickListener firstListener;
    private View.OnClickListener secondListener;
    private View.OnClickListener thirdListener;

    public String getFirstButton() {
        return firstButton;
    }

    public void setFirstButton(String firstButton) {
        this.firstButton = firstButton;
    }

    public String getSecondButton() {
        return secondButton;
    }

    public void setSecondButton(String secondButton) {
        this.secondButton = secondButton;
    }

    public String getThirdButton() {
        return thirdButton;
    }

    public void setThirdButton(String thirdButton) {
        this.thirdButton = thirdButton;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public View.OnClickListener getFirstListener() {
        return firstListener;
    }

    public void setFirstListener(View.OnClickListener firstListener) {
        this.firstListener = firstListener;
    }

    public View.OnClickListener getSecondListener() {
        return secondListener;
    }

    public void setSecondListener(View.OnClickListener secondListener) {
        this.secondListener = secondListener;
    }

    public View.OnClickListener getThirdListener() {
        return thirdListener;
    }

    public void setThirdListener(View.OnClickListener thirdListener) {
        this.thirdListener = thirdListener;
    }
}
