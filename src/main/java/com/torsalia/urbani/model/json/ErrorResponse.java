/*
 * Error payload wrapping an Error with public status, message and type; getMessageError builds one
 * from a message alone, leaving status 0 and type null.
 */
package com.torsalia.urbani.model.json;

public final class ErrorResponse {
    public Error error;

    public ErrorResponse(Error error) {
        this.error = error;
    }

    public ErrorResponse() {

    }

    public static ErrorResponse getMessageError(String message){
        return new ErrorResponse(new Error(message));
    }

    public static class Error {
        public int status;
        public String message;
        public String type;

        public Error() {
        }

        public Error(String message) {
            this.message = message;
        }
    }
}
