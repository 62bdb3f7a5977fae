/*
 * Field-less marker object; its type alone carries the meaning.
 */
package com.torsalia.urbani.bus;

public class UpdateAppColorEvent {

    public UpdateAppColorEvent() {

    }
}
