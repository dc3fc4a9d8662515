/*
 * Creates WallpaperRepository objects for Dagger: create keeps a Context provider, get takes one
 * Context from it per call, and newInstance passes that Context to a new WallpaperRepository.
 */
package com.talritix.launcher.core.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WallpaperRepository_Factory implements Factory<WallpaperRepository> {
  private final Provider<Context> contextProvider;

  private WallpaperRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WallpaperRepository get() {
    return newInstance(contextProvider.get());
  }

  public static WallpaperRepository_Factory create(Provider<Context> contextProvider) {
    return new WallpaperRepository_Factory(contextProvider);
  }

  public static WallpaperRepository newInstance(Context context) {
    return new WallpaperRepository(context);
  }
}
