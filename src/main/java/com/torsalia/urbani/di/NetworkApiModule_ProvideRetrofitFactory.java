/*
 * Adapts NetworkApiModule.provideRetrofit to a Factory that pulls the base URL and client from
 * their providers on each get and refuses a null Retrofit. proxyProvideRetrofit calls the module
 * method directly, without that check.
 */
package com.torsalia.urbani.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetworkApiModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final NetworkApiModule module;

  private final Provider<HttpUrl> httpUrlProvider;

  private final Provider<OkHttpClient> clientProvider;

  public NetworkApiModule_ProvideRetrofitFactory(NetworkApiModule module,
      Provider<HttpUrl> httpUrlProvider, Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.httpUrlProvider = httpUrlProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // Java evaluates arguments left to right, so the URL provider is read before the client
    // provider; a null from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideRetrofit(httpUrlProvider.get(), clientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(NetworkApiModule module,
      Provider<HttpUrl> httpUrlProvider, Provider<OkHttpClient> clientProvider) {
    // Stores the providers without calling them, so nothing is built until get runs.
    return new NetworkApiModule_ProvideRetrofitFactory(module, httpUrlProvider, clientProvider);
  }

  public static Retrofit proxyProvideRetrofit(NetworkApiModule instance, HttpUrl httpUrl,
      OkHttpClient client) {
    return instance.provideRetrofit(httpUrl, client);
  }
}
