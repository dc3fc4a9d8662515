/*
 * Assembles IconCache objects for Dagger from four providers: a Context, an AppRepository, an
 * IosIconSource and a BundledIosIcons. A factory is obtained only through create, because the
 * constructor is private; each get then resolves all four providers and passes the values to
 * newInstance, which constructs the IconCache.
 */
package com.talritix.launcher.core.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IconCache_Factory implements Factory<IconCache> {
  private final Provider<Context> contextProvider;

  private final Provider<AppRepository> appsProvider;

  private final Provider<IosIconSource> iosProvider;

  private final Provider<BundledIosIcons> bundledProvider;

  private IconCache_Factory(Provider<Context> contextProvider, Provider<AppRepository> appsProvider,
      Provider<IosIconSource> iosProvider, Provider<BundledIosIcons> bundledProvider) {
    this.contextProvider = contextProvider;
    this.appsProvider = appsProvider;
    this.iosProvider = iosProvider;
    this.bundledProvider = bundledProvider;
  }

  /**
   * Java evaluates the arguments left to right, so the providers are asked in field order, and
   * every call produces a new IconCache.
   */
  @Override
  public IconCache get() {
    return newInstance(contextProvider.get(), appsProvider.get(), iosProvider.get(), bundledProvider.get());
  }

  public static IconCache_Factory create(Provider<Context> contextProvider,
      Provider<AppRepository> appsProvider, Provider<IosIconSource> iosProvider,
      Provider<BundledIosIcons> bundledProvider) {
    return new IconCache_Factory(contextProvider, appsProvider, iosProvider, bundledProvider);
  }

  public static IconCache newInstance(Context context, AppRepository apps, IosIconSource ios,
      BundledIosIcons bundled) {
    return new IconCache(context, apps, ios, bundled);
  }
}
