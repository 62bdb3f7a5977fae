package com.torsalia.urbani.bus;

/**
 * One flag, fixed at construction. True means hidden.
 */
public class UpdatePharmacyVisibilityEvent {


    public final boolean isHidden;

    public UpdatePharmacyVisibilityEvent(boolean isHidden) {
        this.isHidden = isHidden;

    }
}
