/*
 * Immutable message describing call-session status: a CallSession state, a partner list, optional
 * error text and two flags. The short constructor fills in defaults, and the long one sets every
 * field.
 */
package com.torsalia.urbani.bus;

import com.torsalia.urbani.model.json.Partner;

import java.util.List;

public class CallBannerEvent {

    public  final CallSession callSession;

    public  final List<Partner> partnersConfigHashes;

    public final String errorMessage;

    public final boolean resetPassword;

    public final boolean isCheckSession;


    /**
     * Plain form: errorMessage is null and both isCheckSession and resetPassword are false.
     */
    public CallBannerEvent(CallSession callSession, List<Partner> partnersConfigHashes) {
        this.callSession = callSession;
        errorMessage = null;
        isCheckSession = false;
        this.partnersConfigHashes = partnersConfigHashes;
        this.resetPassword = false;
    }

    /**
     * Full form for error or check-session cases; every value is stored exactly as given, with no
     * null checks.
     */
    public CallBannerEvent(CallSession callSession, String  errorMessage, boolean isCheckSession, List<Partner> partnersConfigHashes, boolean resetPassword) {
        this.callSession = callSession;
        this.errorMessage = errorMessage;
        this.isCheckSession = isCheckSession;
        this.partnersConfigHashes = partnersConfigHashes;
        this.resetPassword = resetPassword;
    }

    public enum CallSession {
        NOSESSION,
        HASSESSION,
        CONNECTTOSESSION,
    }
}
