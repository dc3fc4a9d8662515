package com.talritix.launcher.home;

public final class LauncherViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps LauncherViewModel referenced so the lazy class key stays resolvable.
  static LauncherViewModel keepFieldType;

  /**
   * Must equal LauncherViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.talritix.launcher.home.LauncherViewModel";
}
