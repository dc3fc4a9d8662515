/*
 * Supplies the item DAO: get() asks the provider for the database each time and passes it to
 * AppModule's itemDao, caching nothing. create() only wraps the provider, so the database is not
 * touched until get() runs.
 */
package com.talritix.launcher.app;

import com.talritix.launcher.core.database.IFoldDatabase;
import com.talritix.launcher.core.database.ItemDao;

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
public final class AppModule_ItemDaoFactory implements Factory<ItemDao> {
  private final Provider<IFoldDatabase> dbProvider;

  private AppModule_ItemDaoFactory(Provider<IFoldDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ItemDao get() {
    return itemDao(dbProvider.get());
  }

  public static AppModule_ItemDaoFactory create(Provider<IFoldDatabase> dbProvider) {
    return new AppModule_ItemDaoFactory(dbProvider);
  }

  // A null from the module fails here with a NullPointerException.
  public static ItemDao itemDao(IFoldDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.itemDao(db));
  }
}
