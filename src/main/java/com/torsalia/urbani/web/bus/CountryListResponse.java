/*
 * Event for the country list answer, passing the status, the CountriesList body, the error body
 * and any failure unchanged to ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.CountriesList;

public final class CountryListResponse extends ResponseEvent<CountriesList> {

    public CountryListResponse(int statusCode, CountriesList data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
