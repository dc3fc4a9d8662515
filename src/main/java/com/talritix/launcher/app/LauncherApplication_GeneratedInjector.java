/*
 * Declares the injection hook that SingletonC implements for LauncherApplication.
 */
package com.talritix.launcher.app;

public interface LauncherApplication_GeneratedInjector {
  void injectLauncherApplication(LauncherApplication launcherApplication);
}
