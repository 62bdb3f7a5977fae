/*
 * Builds the application injector by chaining NetworkApiModule's provider methods down to the
 * ApiPatient that VisitSummaryFragment needs. The builder supplies the module or falls back to a
 * default one. initialize creates each provider once, in dependency order, and wraps it so its
 * value is made at most once per component. inject then hands the fragment to a members injector
 * fed by the ApiPatient provider.
 */
package com.torsalia.urbani.di;

import com.torsalia.urbani.gui.fragment.visit_wizard.VisitSummaryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitSummaryFragment_MembersInjector;
import com.network.ApiPatient;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerAppComponent implements AppComponent {
  private MembersInjector<VisitSummaryFragment> visitSummaryFragmentMembersInjector;

  private Provider<HttpUrl> provideHttpUrlProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<ApiPatient> provideApiInterfaceProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static AppComponent create() {
    return new Builder().build();
  }

  // Order matters here because each factory captures the provider fields assigned before it;
  // moving the Retrofit line above the URL or client line would capture null and fail on first
  // use. Nothing is built yet: the first inject resolves the URL, client, Retrofit and ApiPatient
  // on demand.
  private void initialize(final Builder builder) {
    this.provideHttpUrlProvider = DoubleCheck.provider(NetworkApiModule_ProvideHttpUrlFactory.create(builder.networkApiModule));
    this.provideOkHttpClientProvider = DoubleCheck.provider(NetworkApiModule_ProvideOkHttpClientFactory.create(builder.networkApiModule));
    this.provideRetrofitProvider = DoubleCheck.provider(NetworkApiModule_ProvideRetrofitFactory.create(builder.networkApiModule, provideHttpUrlProvider, provideOkHttpClientProvider));
    this.provideApiInterfaceProvider = DoubleCheck.provider(NetworkApiModule_ProvideApiInterfaceFactory.create(builder.networkApiModule, provideRetrofitProvider));
    this.visitSummaryFragmentMembersInjector = VisitSummaryFragment_MembersInjector.create(provideApiInterfaceProvider);
  }

  @Override
  public void inject(VisitSummaryFragment visitSummaryFragment) {
    // Fills the fragment's injected fields, creating the network chain on the first call and
    // reusing it afterwards.
    visitSummaryFragmentMembersInjector.injectMembers(visitSummaryFragment);
  }

  public static final class Builder {
    private NetworkApiModule networkApiModule;

    private Builder() {
    }

    /**
     * Replaces a missing network module with a fresh default, so calling networkApiModule is
     * optional.
     */
    public AppComponent build() {
      if (networkApiModule == null) {
        this.networkApiModule = new NetworkApiModule();
      }
      return new DaggerAppComponent(this);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is no longer required.
     */
    @Deprecated
    public Builder appModule(AppModule appModule) {
      // Still rejects a null argument with NullPointerException, although the module is then
      // dropped.
      Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder networkApiModule(NetworkApiModule networkApiModule) {
      // A null module is rejected here rather than silently replaced with the default in build.
      this.networkApiModule = Preconditions.checkNotNull(networkApiModule);
      return this;
    }
  }
}
