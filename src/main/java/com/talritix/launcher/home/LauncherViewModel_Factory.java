/*
 * Constructs LauncherViewModel objects for Dagger from twelve providers covering the Context,
 * preferences, app and home repositories, wallpapers, default-home handling, category overrides,
 * icon sources, widgets, system controls and media. A factory comes only from create, since the
 * constructor is private. Each get resolves every provider and passes the values, in a fixed
 * order, to newInstance, which calls the LauncherViewModel constructor.
 */
package com.talritix.launcher.home;

import android.content.Context;

import com.talritix.launcher.core.database.CategoryOverrideDao;
import com.talritix.launcher.core.platform.AppRepository;
import com.talritix.launcher.core.platform.DefaultHomeManager;
import com.talritix.launcher.core.platform.IconCache;
import com.talritix.launcher.core.platform.IosIconSource;
import com.talritix.launcher.core.platform.SystemControls;
import com.talritix.launcher.core.platform.WallpaperRepository;
import com.talritix.launcher.core.preferences.UserPreferences;
import com.talritix.launcher.overlays.liveactivities.MediaHub;
import com.talritix.launcher.widgets.host.WidgetHost;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LauncherViewModel_Factory implements Factory<LauncherViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<UserPreferences> prefsStoreProvider;

  private final Provider<AppRepository> appRepoProvider;

  /**
   * HomeRepository is also built from an AppRepository; whether it and appRepo are one object
   * depends on how AppRepository is bound, which this factory leaves to its providers.
   */
  private final Provider<HomeRepository> homeRepoProvider;

  private final Provider<WallpaperRepository> wallpapersProvider;

  private final Provider<DefaultHomeManager> defaultHomeProvider;

  private final Provider<CategoryOverrideDao> overridesProvider;

  /**
   * IconCache likewise takes an AppRepository and an IosIconSource, so the same sharing question
   * applies to appRepo and iosIcons.
   */
  private final Provider<IconCache> iconsProvider;

  private final Provider<IosIconSource> iosIconsProvider;

  private final Provider<WidgetHost> widgetsProvider;

  private final Provider<SystemControls> controlsProvider;

  private final Provider<MediaHub> mediaProvider;

  /**
   * Each provider is only stored here; none is resolved until get runs.
   */
  private LauncherViewModel_Factory(Provider<Context> contextProvider,
      Provider<UserPreferences> prefsStoreProvider, Provider<AppRepository> appRepoProvider,
      Provider<HomeRepository> homeRepoProvider, Provider<WallpaperRepository> wallpapersProvider,
      Provider<DefaultHomeManager> defaultHomeProvider,
      Provider<CategoryOverrideDao> overridesProvider, Provider<IconCache> iconsProvider,
      Provider<IosIconSource> iosIconsProvider, Provider<WidgetHost> widgetsProvider,
      Provider<SystemControls> controlsProvider, Provider<MediaHub> mediaProvider) {
    this.contextProvider = contextProvider;
    this.prefsStoreProvider = prefsStoreProvider;
    this.appRepoProvider = appRepoProvider;
    this.homeRepoProvider = homeRepoProvider;
    this.wallpapersProvider = wallpapersProvider;
    this.defaultHomeProvider = defaultHomeProvider;
    this.overridesProvider = overridesProvider;
    this.iconsProvider = iconsProvider;
    this.iosIconsProvider = iosIconsProvider;
    this.widgetsProvider = widgetsProvider;
    this.controlsProvider = controlsProvider;
    this.mediaProvider = mediaProvider;
  }

  /**
   * All twelve providers are resolved on every call, left to right, and a new LauncherViewModel is
   * returned each time; this object does not cache it.
   */
  @Override
  public LauncherViewModel get() {
    return newInstance(contextProvider.get(), prefsStoreProvider.get(), appRepoProvider.get(), homeRepoProvider.get(), wallpapersProvider.get(), defaultHomeProvider.get(), overridesProvider.get(), iconsProvider.get(), iosIconsProvider.get(), widgetsProvider.get(), controlsProvider.get(), mediaProvider.get());
  }

  /**
   * Every parameter has a distinct type, so passing providers in the wrong order fails to compile
   * rather than wiring the wrong dependency.
   */
  public static LauncherViewModel_Factory create(Provider<Context> contextProvider,
      Provider<UserPreferences> prefsStoreProvider, Provider<AppRepository> appRepoProvider,
      Provider<HomeRepository> homeRepoProvider, Provider<WallpaperRepository> wallpapersProvider,
      Provider<DefaultHomeManager> defaultHomeProvider,
      Provider<CategoryOverrideDao> overridesProvider, Provider<IconCache> iconsProvider,
      Provider<IosIconSource> iosIconsProvider, Provider<WidgetHost> widgetsProvider,
      Provider<SystemControls> controlsProvider, Provider<MediaHub> mediaProvider) {
    return new LauncherViewModel_Factory(contextProvider, prefsStoreProvider, appRepoProvider, homeRepoProvider, wallpapersProvider, defaultHomeProvider, overridesProvider, iconsProvider, iosIconsProvider, widgetsProvider, controlsProvider, mediaProvider);
  }

  /**
   * Calls the constructor positionally, so the parameter order here must follow the
   * LauncherViewModel constructor; it can also build the view model with no providers at all.
   */
  public static LauncherViewModel newInstance(Context context, UserPreferences prefsStore,
      AppRepository appRepo, HomeRepository homeRepo, WallpaperRepository wallpapers,
      DefaultHomeManager defaultHome, CategoryOverrideDao overrides, IconCache icons,
      IosIconSource iosIcons, WidgetHost widgets, SystemControls controls, MediaHub media) {
    return new LauncherViewModel(context, prefsStore, appRepo, homeRepo, wallpapers, defaultHome, overrides, icons, iosIcons, widgets, controls, media);
  }
}
