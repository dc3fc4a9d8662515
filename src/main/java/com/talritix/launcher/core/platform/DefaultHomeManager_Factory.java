/*
 * Provides DefaultHomeManager objects to Dagger; create stores a Context provider, and every get
 * asks that provider for a Context and passes it through newInstance to a new DefaultHomeManager.
 */
package com.talritix.launcher.core.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DefaultHomeManager_Factory implements Factory<DefaultHomeManager> {
  private final Provider<Context> contextProvider;

  private DefaultHomeManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DefaultHomeManager get() {
    return newInstance(contextProvider.get());
  }

  public static DefaultHomeManager_Factory create(Provider<Context> contextProvider) {
    return new DefaultHomeManager_Factory(contextProvider);
  }

  public static DefaultHomeManager newInstance(Context context) {
    return new DefaultHomeManager(context);
  }
}
