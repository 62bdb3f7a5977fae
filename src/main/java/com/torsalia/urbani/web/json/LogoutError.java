/*
 * Gson target for an error body shaped as an error object holding one message string.
 */
package com.torsalia.urbani.web.json;

public class LogoutError {
    public Error error;

    public static class Error {
        public String message;
    }
}
