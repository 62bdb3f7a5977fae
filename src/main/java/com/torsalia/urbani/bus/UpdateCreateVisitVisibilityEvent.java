/*
 * Immutable holder for one isHidden flag, fixed at construction.
 */
package com.torsalia.urbani.bus;

public class UpdateCreateVisitVisibilityEvent {

    public final boolean isHidden;

    public UpdateCreateVisitVisibilityEvent(boolean isHidden) {
        this.isHidden = isHidden;

    }
}
