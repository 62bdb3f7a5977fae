/*
 * Event for the profile save answer; same UserData body as the fetch event, kept apart so
 * receivers can tell them apart.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.UserData;

public final class ProfileSaveResponse extends ResponseEvent<UserData> {

    public ProfileSaveResponse(int statusCode, UserData data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
