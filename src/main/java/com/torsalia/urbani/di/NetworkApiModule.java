/*
 * Supplies the singleton networking objects: a base URL and an OkHttpClient feed a Retrofit
 * instance, which then creates the ApiPatient service implementation.
 */
package com.torsalia.urbani.di;

import com.torsalia.urbani.Application;
import com.network.ApiPatient;

import dagger.Provides;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Module to provide "injectable" objects with dependency injection when creating the {@link AppComponent}
 */
@dagger.Module
public class NetworkApiModule {

    @Provides
    @Singleton
    ApiPatient provideApiInterface(Retrofit retrofit) {
        // Retrofit.create returns a proxy that turns each call to an ApiPatient method into an
        // HTTP request based on that method's annotations.
        return retrofit.create(ApiPatient.class);
    }

    @Provides
    @Singleton
    Retrofit provideRetrofit(HttpUrl httpUrl, OkHttpClient client) {
        // Gson is taken from the shared web API object, and createAsync makes the returned RxJava
        // streams run their calls through OkHttp's asynchronous enqueue.
        return new Retrofit.Builder()
                .baseUrl(httpUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(Application.getWebApi().gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build();
    }

    @Provides
    @Singleton
    HttpUrl provideHttpUrl() {
        // Retrofit rejects a base URL that does not end in a slash, hence the one appended here;
        // HttpUrl.parse returns null for a malformed string.
        return HttpUrl.parse(Application.getWebApi().getApiBaseUrl() + "/");
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        // The value is applied in seconds, so each of the three timeouts is 1000 s, about 16.7
        // minutes.
        long timeDelay = 1000L;
        return new OkHttpClient.Builder()
                .connectTimeout(timeDelay, TimeUnit.SECONDS)
                .readTimeout(timeDelay, TimeUnit.SECONDS)
                .writeTimeout(timeDelay, TimeUnit.SECONDS)
                .build();
    }
}
