/*
 * Immutable holder for one message string, fixed at construction.
 */
package com.torsalia.urbani.bus;

public class SendSessionMessageEvent {

    public  final String message;


    public SendSessionMessageEvent(String message) {
        this.message = message;
    }
}
