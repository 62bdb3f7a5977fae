/*
 * Declares the singleton-scoped application injector, built from AppModule, which can only fill
 * the injected members of a VisitSummaryFragment.
 */
package com.torsalia.urbani.di;

import com.torsalia.urbani.gui.fragment.visit_wizard.VisitSummaryFragment;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Application dependency injector
 */

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    void inject(VisitSummaryFragment visitSummaryFragment);
}
