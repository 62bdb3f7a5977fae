/*
 * Immutable holder for a single isHidden flag, set once.
 */
package com.torsalia.urbani.bus;

public class UpdateLocationVisibilityEvent {

    public final boolean isHidden;

    public UpdateLocationVisibilityEvent(boolean isHidden) {
        this.isHidden = isHidden;

    }
}
