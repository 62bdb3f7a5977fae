/*
 * Retrofit service declaring one patient endpoint, whose response is delivered through an RxJava
 * Observable.
 */
package com.network;

import com.torsalia.urbani.model.ConsentRequest;
import com.torsalia.urbani.web.json.Consent;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface ApiPatient {
    /**
     * The ConsentRequest is serialized as the POST body, and each header-map entry is sent as a
     * request header.
     */
    @POST("/patient/v1/getconsenttext")
    Observable<Consent> getConsentText(@Body ConsentRequest request, @HeaderMap Map<String,String> header);

}
