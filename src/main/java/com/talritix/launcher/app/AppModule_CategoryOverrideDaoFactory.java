/*
 * Supplies the category-override DAO to the dependency graph. get() asks the injected provider for
 * the database on every call and hands it to AppModule's categoryOverrideDao, keeping no cached
 * DAO of its own. The static categoryOverrideDao lets a caller that already holds a database skip
 * the factory instance.
 */
package com.talritix.launcher.app;

import com.talritix.launcher.core.database.CategoryOverrideDao;
import com.talritix.launcher.core.database.IFoldDatabase;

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
public final class AppModule_CategoryOverrideDaoFactory implements Factory<CategoryOverrideDao> {
  private final Provider<IFoldDatabase> dbProvider;

  private AppModule_CategoryOverrideDaoFactory(Provider<IFoldDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CategoryOverrideDao get() {
    return categoryOverrideDao(dbProvider.get());
  }

  public static AppModule_CategoryOverrideDaoFactory create(Provider<IFoldDatabase> dbProvider) {
    return new AppModule_CategoryOverrideDaoFactory(dbProvider);
  }

  // A null from the module ends here in a NullPointerException instead of reaching a consumer.
  public static CategoryOverrideDao categoryOverrideDao(IFoldDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.categoryOverrideDao(db));
  }
}
