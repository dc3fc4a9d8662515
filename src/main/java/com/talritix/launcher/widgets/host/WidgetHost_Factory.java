/*
 * Dagger factory that builds a WidgetHost from a Context provider: get pulls a Context and hands
 * it to newInstance, which calls the WidgetHost constructor.
 */
package com.talritix.launcher.widgets.host;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetHost_Factory implements Factory<WidgetHost> {
  private final Provider<Context> contextProvider;

  private WidgetHost_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WidgetHost get() {
    // Nothing is cached here, so each get call yields a new WidgetHost.
    return newInstance(contextProvider.get());
  }

  public static WidgetHost_Factory create(Provider<Context> contextProvider) {
    return new WidgetHost_Factory(contextProvider);
  }

  public static WidgetHost newInstance(Context context) {
    return new WidgetHost(context);
  }
}
