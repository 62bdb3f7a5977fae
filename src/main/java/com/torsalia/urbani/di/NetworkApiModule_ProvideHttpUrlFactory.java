/*
 * Supplies the component's HttpUrl by calling NetworkApiModule.provideHttpUrl on each get and
 * refusing a null result.
 */
package com.torsalia.urbani.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.HttpUrl;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetworkApiModule_ProvideHttpUrlFactory implements Factory<HttpUrl> {
  private final NetworkApiModule module;

  public NetworkApiModule_ProvideHttpUrlFactory(NetworkApiModule module) {
    this.module = module;
  }

  @Override
  public HttpUrl get() {
    // Nothing is kept here, so each get asks the module again; a null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideHttpUrl(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HttpUrl> create(NetworkApiModule module) {
    return new NetworkApiModule_ProvideHttpUrlFactory(module);
  }
}
