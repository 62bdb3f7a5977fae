/*
 * Immutable holder for one isHidden flag, fixed at construction.
 */
package com.torsalia.urbani.bus;

public class UpdateAppointmentsVisibilityEvent {


    public final boolean isHidden;

    public UpdateAppointmentsVisibilityEvent(boolean isHidden) {
        this.isHidden = isHidden;

    }
}
