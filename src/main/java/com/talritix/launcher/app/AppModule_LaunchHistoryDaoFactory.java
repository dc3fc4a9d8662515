/*
 * Supplies the launch-history DAO: each get() fetches the database from the provider and calls
 * AppModule's launchHistoryDao, so the factory holds no instance. The static launchHistoryDao lets
 * a caller holding a database build the DAO directly.
 */
package com.talritix.launcher.app;

import com.talritix.launcher.core.database.IFoldDatabase;
import com.talritix.launcher.core.database.LaunchHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class AppModule_LaunchHistoryDaoFactory implements Factory<LaunchHistoryDao> {
  private final Provider<IFoldDatabase> dbProvider;

  private AppModule_LaunchHistoryDaoFactory(Provider<IFoldDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public LaunchHistoryDao get() {
    return launchHistoryDao(dbProvider.get());
  }

  public static AppModule_LaunchHistoryDaoFactory create(Provider<IFoldDatabase> dbProvider) {
    return new AppModule_LaunchHistoryDaoFactory(dbProvider);
  }

  // Dagger's null check throws a NullPointerException if the module returns null.
  public static LaunchHistoryDao launchHistoryDao(IFoldDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.launchHistoryDao(db));
  }
}
