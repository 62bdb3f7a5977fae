/*
 * Immutable holder for one ErrorResponse, stored by the constructor as given, null included.
 */
package com.torsalia.urbani.bus;

import com.torsalia.urbani.model.json.ErrorResponse;

public class SendSessionErrorEvent {

    public  final ErrorResponse errorResponse;


    public SendSessionErrorEvent(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }
}
