/*
 * Produces SystemControls objects for Dagger from a single Context provider held since create;
 * each get resolves that provider once and builds a new SystemControls through newInstance.
 */
package com.talritix.launcher.core.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SystemControls_Factory implements Factory<SystemControls> {
  private final Provider<Context> contextProvider;

  private SystemControls_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SystemControls get() {
    return newInstance(contextProvider.get());
  }

  public static SystemControls_Factory create(Provider<Context> contextProvider) {
    return new SystemControls_Factory(contextProvider);
  }

  public static SystemControls newInstance(Context context) {
    return new SystemControls(context);
  }
}
