/*
 * Immutable holder for one lock flag, stored as isLocked.
 */
package com.torsalia.urbani.bus;

public class UpdateNoDemographyEvent {

    public final boolean isLocked;

    public UpdateNoDemographyEvent(boolean lock) {
        this.isLocked = lock;

    }
}
