/*
 * Immutable holder for one Bundle reference, fixed at construction.
 */
package com.torsalia.urbani.bus;

import android.os.Bundle;

public final class VisitUpdateEvent {

    public final Bundle bundle;


    public VisitUpdateEvent(Bundle bundle) {
        this.bundle = bundle;

    }

}
