package com.torsalia.urbani.di;

import com.torsalia.urbani.Application;

/**
 * Root module of the {@link AppComponent}. It provides nothing itself; the network objects come
 * from the included {@link NetworkApiModule}.
 */
@dagger.Module(includes = NetworkApiModule.class)
public class AppModule {

    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }
}
