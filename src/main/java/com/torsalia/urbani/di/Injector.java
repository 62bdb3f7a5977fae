package com.torsalia.urbani.di;

import com.torsalia.urbani.Application;

/**
 * Holds the {@link AppComponent} so it can be reached from anywhere.
 */
public class Injector {

    private static Injector msInjector;

    public AppComponent component;

    private Injector() {
    }

    /**
     * The Injector is created only once, but every call builds a new component, replacing earlier
     * singletons.
     */
    public static void init(Application patientApp) {
        if (msInjector == null) {
            msInjector = new Injector();
        }

        // Components are created here
        msInjector.component = DaggerAppComponent.builder()
                .appModule(new AppModule(patientApp))
                .networkApiModule(new NetworkApiModule())
                .build();
    }

    /**
     * Returns null until init has been called.
     */
    public static Injector getInstance() {
        return msInjector;
    }
}
