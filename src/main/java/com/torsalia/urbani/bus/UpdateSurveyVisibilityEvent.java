package com.torsalia.urbani.bus;

/**
 * One flag, fixed at construction. True means hidden.
 */
public class UpdateSurveyVisibilityEvent {


    public final boolean isHidden;

    public UpdateSurveyVisibilityEvent(boolean isHidden) {
        this.isHidden = isHidden;

    }
}
