/*
 * Adapts NetworkApiModule.provideApiInterface to a Factory that fetches a Retrofit from its
 * provider on each get and rejects a null result. DaggerAppComponent wraps it in DoubleCheck so
 * that get runs at most once.
 */
package com.torsalia.urbani.di;

import com.network.ApiPatient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetworkApiModule_ProvideApiInterfaceFactory implements Factory<ApiPatient> {
  private final NetworkApiModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkApiModule_ProvideApiInterfaceFactory(NetworkApiModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ApiPatient get() {
    // Each call reads retrofitProvider first, and a null result from the module raises
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideApiInterface(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ApiPatient> create(NetworkApiModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkApiModule_ProvideApiInterfaceFactory(module, retrofitProvider);
  }

  // Unlike get, this skips the null check and uses the given Retrofit directly.
  public static ApiPatient proxyProvideApiInterface(NetworkApiModule instance, Retrofit retrofit) {
    return instance.provideApiInterface(retrofit);
  }
}
