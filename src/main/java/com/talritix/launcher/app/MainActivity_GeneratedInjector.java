/*
 * Declares the injection hook that ActivityC implements for MainActivity.
 */
package com.talritix.launcher.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
