/*
 * Supplies the database for injection. get() takes a Context from its provider and passes it to
 * AppModule.INSTANCE.database; checkNotNullFromProvides throws if that returns null. The class
 * keeps no instance, so every get() calls the module again. create() is the only way to build a
 * factory, and the static database() serves callers that already hold a Context.
 */
package com.talritix.launcher.app;

import android.content.Context;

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
public final class AppModule_DatabaseFactory implements Factory<IFoldDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IFoldDatabase get() {
    return database(contextProvider.get());
  }

  public static AppModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_DatabaseFactory(contextProvider);
  }

  public static IFoldDatabase database(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.database(context));
  }
}
