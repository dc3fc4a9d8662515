/*
 * Hands out IosIconSource objects for Dagger: create keeps a Context provider, and each get draws
 * a Context from it and passes it to newInstance, which builds a new IosIconSource.
 */
package com.talritix.launcher.core.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IosIconSource_Factory implements Factory<IosIconSource> {
  private final Provider<Context> contextProvider;

  private IosIconSource_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IosIconSource get() {
    return newInstance(contextProvider.get());
  }

  public static IosIconSource_Factory create(Provider<Context> contextProvider) {
    return new IosIconSource_Factory(contextProvider);
  }

  public static IosIconSource newInstance(Context context) {
    return new IosIconSource(context);
  }
}
