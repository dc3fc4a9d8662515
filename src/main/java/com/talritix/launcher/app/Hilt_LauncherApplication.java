/*
 * Holds the application's component manager, whose supplier builds the singleton component with an
 * ApplicationContextModule wrapping this application, and exposes that component through
 * generatedComponent(). hiltInternalInject casts the component to the application injector and
 * injects this object as a LauncherApplication. onCreate calls it ahead of super.onCreate, so a
 * subclass that overrides onCreate and calls super first finds its fields already set.
 */
package com.talritix.launcher.app;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of LauncherApplication. It builds the root component on first use and injects the
 * application from it before onCreate runs.
 */
public abstract class Hilt_LauncherApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before the inject call, so a second call to hiltInternalInject injects nothing.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerLauncherApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_LauncherApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((LauncherApplication_GeneratedInjector) generatedComponent()).injectLauncherApplication(UnsafeCasts.<LauncherApplication>unsafeCast(this));
    }
  }
}
