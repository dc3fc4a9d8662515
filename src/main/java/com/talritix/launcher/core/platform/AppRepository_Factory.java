/*
 * Builds AppRepository objects for Dagger out of three providers, for an Android Context, a
 * LaunchHistoryDao and a CategoryOverrideDao. The private constructor leaves create as the only
 * way to obtain a factory; get then pulls one value from each provider and passes them to
 * newInstance, which calls the AppRepository constructor.
 */
package com.talritix.launcher.core.platform;

import android.content.Context;

import com.talritix.launcher.core.database.CategoryOverrideDao;
import com.talritix.launcher.core.database.LaunchHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppRepository_Factory implements Factory<AppRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<LaunchHistoryDao> launchHistoryProvider;

  private final Provider<CategoryOverrideDao> overridesProvider;

  private AppRepository_Factory(Provider<Context> contextProvider,
      Provider<LaunchHistoryDao> launchHistoryProvider,
      Provider<CategoryOverrideDao> overridesProvider) {
    this.contextProvider = contextProvider;
    this.launchHistoryProvider = launchHistoryProvider;
    this.overridesProvider = overridesProvider;
  }

  /**
   * Providers are queried on every call rather than at create time, and each call returns a new
   * AppRepository.
   */
  @Override
  public AppRepository get() {
    return newInstance(contextProvider.get(), launchHistoryProvider.get(), overridesProvider.get());
  }

  public static AppRepository_Factory create(Provider<Context> contextProvider,
      Provider<LaunchHistoryDao> launchHistoryProvider,
      Provider<CategoryOverrideDao> overridesProvider) {
    return new AppRepository_Factory(contextProvider, launchHistoryProvider, overridesProvider);
  }

  public static AppRepository newInstance(Context context, LaunchHistoryDao launchHistory,
      CategoryOverrideDao overrides) {
    return new AppRepository(context, launchHistory, overrides);
  }
}
