/*
 * Dagger factory that builds a MediaHub from a Context provider: get pulls a Context and hands it
 * to newInstance, which calls the MediaHub constructor.
 */
package com.talritix.launcher.overlays.liveactivities;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaHub_Factory implements Factory<MediaHub> {
  private final Provider<Context> contextProvider;

  private MediaHub_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaHub get() {
    // Nothing is cached here, so each get call yields a new MediaHub.
    return newInstance(contextProvider.get());
  }

  public static MediaHub_Factory create(Provider<Context> contextProvider) {
    return new MediaHub_Factory(contextProvider);
  }

  public static MediaHub newInstance(Context context) {
    return new MediaHub(context);
  }
}
