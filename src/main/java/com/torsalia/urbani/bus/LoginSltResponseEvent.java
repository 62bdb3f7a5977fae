/*
 * Mutable wrapper around one SltLoginResponse. Unlike the public final fields of its neighbours,
 * the value is private and can be replaced through the setter after construction.
 */
package com.torsalia.urbani.bus;

import com.torsalia.urbani.web.bus.SltLoginResponse;

public final class LoginSltResponseEvent {

    private SltLoginResponse sltLoginResponse;

    public  LoginSltResponseEvent(SltLoginResponse sltLoginResponse) {
        this.sltLoginResponse = sltLoginResponse;
    }

    public SltLoginResponse getSltLoginResponse() {
        return sltLoginResponse;
    }

    public void setSltLoginResponse(SltLoginResponse sltLoginResponse) {
        this.sltLoginResponse = sltLoginResponse;
    }
}
