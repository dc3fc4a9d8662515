/*
 * Wraps KeyModule's boolean entry, always true, as a Dagger Factory; create returns one shared
 * instance.
 */
package com.talritix.launcher.home;

import dagger.internal.Factory;

public final class LauncherViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LauncherViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LauncherViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on first access to INSTANCE, which the JVM makes thread-safe.
   */
  private static final class InstanceHolder {
    static final LauncherViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LauncherViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
