/*
 * Connects the listener service to a service component. onCreate injects ahead of super.onCreate.
 * inject() casts the component to the listener's injector and passes this object as an
 * IFoldNotificationListener. The component manager is built lazily under a double-checked lock and
 * is the only route to the component.
 */
package com.talritix.launcher.overlays.liveactivities;

import android.service.notification.NotificationListenerService;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of IFoldNotificationListener. The service is injected from its own component when it
 * is created.
 */
public abstract class Hilt_IFoldNotificationListener extends NotificationListenerService implements GeneratedComponentManagerHolder {
  /**
   * Volatile so the unlocked first check in componentManager() never sees a half-built manager.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Makes inject() a no-op after the first call.
   */
  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((IFoldNotificationListener_GeneratedInjector) this.generatedComponent()).injectIFoldNotificationListener(UnsafeCasts.<IFoldNotificationListener>unsafeCast(this));
    }
  }
}
