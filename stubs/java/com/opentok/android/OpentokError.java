// Stand-in for the OpenTok Android SDK's OpentokError (the served SDK wraps an engine no registry serves).
package com.opentok.android;

public class OpentokError {

    public enum ErrorCode {
        InvalidSessionId,
        AuthorizationFailure,
        NotConnected,
        StreamNotFound
    }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
