/*
 * Immutable pair of an update-required flag and a message string, both fixed at construction.
 */
package com.torsalia.urbani.bus;

public final class NeedUpdateEvent {

    public final boolean updateRequired;
    public final String updateMessage;

    public NeedUpdateEvent(boolean updateRequired,String updateMessage) {
        this.updateRequired = updateRequired;
        this.updateMessage = updateMessage;
    }

}
