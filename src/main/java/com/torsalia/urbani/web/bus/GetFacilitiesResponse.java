package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.FacilitiesResult;
import com.torsalia.urbani.model.json.ErrorResponse;

/**
 * showList tells the receiver whether it may open the facility list with the result.
 */
public final class GetFacilitiesResponse extends ResponseEvent<FacilitiesResult> {

    private final boolean showList;

    public GetFacilitiesResponse(int statusCode, FacilitiesResult data, ErrorResponse errorResponse, Throwable error, boolean showList) {
        super(statusCode, data, errorResponse, error);
        this.showList = showList;
    }

    public boolean isShowList() {
        return showList;
    }
}
