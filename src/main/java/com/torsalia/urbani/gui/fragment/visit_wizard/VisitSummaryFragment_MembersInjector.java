/*
 * Fills a VisitSummaryFragment's apiPatient field with a value taken from the ApiPatient provider,
 * calling get() once for each injection.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import com.network.ApiPatient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VisitSummaryFragment_MembersInjector
    implements MembersInjector<VisitSummaryFragment> {
  private final Provider<ApiPatient> apiPatientProvider;

  public VisitSummaryFragment_MembersInjector(Provider<ApiPatient> apiPatientProvider) {
    this.apiPatientProvider = apiPatientProvider;
  }

  public static MembersInjector<VisitSummaryFragment> create(
      Provider<ApiPatient> apiPatientProvider) {
    return new VisitSummaryFragment_MembersInjector(apiPatientProvider);
  }

  @Override
  public void injectMembers(VisitSummaryFragment instance) {
    // A null instance fails with an exception before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.apiPatient = apiPatientProvider.get();
  }

  /**
   * Static form of the same assignment, with no null check on the instance.
   */
  public static void injectApiPatient(
      VisitSummaryFragment instance, Provider<ApiPatient> apiPatientProvider) {
    instance.apiPatient = apiPatientProvider.get();
  }
}
