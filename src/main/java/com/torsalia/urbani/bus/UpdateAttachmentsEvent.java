/*
 * Immutable holder for a single isHidden flag, set once.
 */
package com.torsalia.urbani.bus;

public class UpdateAttachmentsEvent {


    public final boolean isHidden;

    public UpdateAttachmentsEvent(boolean isHidden) {
        this.isHidden = isHidden;

    }
}
