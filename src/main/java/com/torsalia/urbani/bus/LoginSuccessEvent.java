/*
 * Immutable holder for one name string, fixed at construction.
 */
package com.torsalia.urbani.bus;

public final class LoginSuccessEvent {

    public final String name;

    public LoginSuccessEvent(String name) {
        this.name = name;
    }

}
