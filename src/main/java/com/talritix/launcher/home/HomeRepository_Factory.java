/*
 * Builds HomeRepository objects for Dagger from providers of an IFoldDatabase, an ItemDao, an
 * AppRepository and UserPreferences. The factory exists only through create, as its constructor is
 * private; get resolves all four providers in that order and passes the results to newInstance,
 * which calls the HomeRepository constructor.
 */
package com.talritix.launcher.home;

import com.talritix.launcher.core.database.IFoldDatabase;
import com.talritix.launcher.core.database.ItemDao;
import com.talritix.launcher.core.platform.AppRepository;
import com.talritix.launcher.core.preferences.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeRepository_Factory implements Factory<HomeRepository> {
  private final Provider<IFoldDatabase> dbProvider;

  private final Provider<ItemDao> daoProvider;

  private final Provider<AppRepository> appsProvider;

  private final Provider<UserPreferences> prefsProvider;

  private HomeRepository_Factory(Provider<IFoldDatabase> dbProvider, Provider<ItemDao> daoProvider,
      Provider<AppRepository> appsProvider, Provider<UserPreferences> prefsProvider) {
    this.dbProvider = dbProvider;
    this.daoProvider = daoProvider;
    this.appsProvider = appsProvider;
    this.prefsProvider = prefsProvider;
  }

  /**
   * The database and the ItemDao come from separate providers, so this factory does not itself
   * ensure the dao belongs to that database; each call also yields a new HomeRepository.
   */
  @Override
  public HomeRepository get() {
    return newInstance(dbProvider.get(), daoProvider.get(), appsProvider.get(), prefsProvider.get());
  }

  public static HomeRepository_Factory create(Provider<IFoldDatabase> dbProvider,
      Provider<ItemDao> daoProvider, Provider<AppRepository> appsProvider,
      Provider<UserPreferences> prefsProvider) {
    return new HomeRepository_Factory(dbProvider, daoProvider, appsProvider, prefsProvider);
  }

  public static HomeRepository newInstance(IFoldDatabase db, ItemDao dao, AppRepository apps,
      UserPreferences prefs) {
    return new HomeRepository(db, dao, apps, prefs);
  }
}
