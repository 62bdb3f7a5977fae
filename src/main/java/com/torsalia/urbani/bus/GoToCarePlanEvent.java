/*
 * Immutable holder for one intake id string, fixed at construction.
 */
package com.torsalia.urbani.bus;

public final class GoToCarePlanEvent {

    public final String intakeId;

    public GoToCarePlanEvent(String intakeId) {
        this.intakeId = intakeId;
    }

}
