/*
 * Supplies the component's OkHttpClient by calling NetworkApiModule.provideOkHttpClient on each
 * get and refusing a null result.
 */
package com.torsalia.urbani.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetworkApiModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkApiModule module;

  public NetworkApiModule_ProvideOkHttpClientFactory(NetworkApiModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    // No client is cached here, so whether calls share one instance depends on the module method
    // and the component; a null throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(NetworkApiModule module) {
    return new NetworkApiModule_ProvideOkHttpClientFactory(module);
  }
}
