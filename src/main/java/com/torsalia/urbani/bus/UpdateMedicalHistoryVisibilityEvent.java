/*
 * Immutable holder for one isHidden flag, fixed when the object is built.
 */
package com.torsalia.urbani.bus;

public class UpdateMedicalHistoryVisibilityEvent {


    public final boolean isHidden;

    public UpdateMedicalHistoryVisibilityEvent(boolean isHidden) {
        this.isHidden = isHidden;

    }
}
