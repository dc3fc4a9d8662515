/*
 * Supplies BundledIosIcons objects to Dagger: create wraps a Context provider, and get reads a
 * Context from it on each call and hands it to newInstance, which builds a new BundledIosIcons.
 */
package com.talritix.launcher.core.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BundledIosIcons_Factory implements Factory<BundledIosIcons> {
  private final Provider<Context> contextProvider;

  private BundledIosIcons_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BundledIosIcons get() {
    return newInstance(contextProvider.get());
  }

  public static BundledIosIcons_Factory create(Provider<Context> contextProvider) {
    return new BundledIosIcons_Factory(contextProvider);
  }

  public static BundledIosIcons newInstance(Context context) {
    return new BundledIosIcons(context);
  }
}
