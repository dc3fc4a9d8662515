/*
 * Fills the hub and prefs fields of an IFoldNotificationListener from two Dagger providers. create
 * wraps the providers in an injector, and each injectMembers call pulls one value from each
 * provider and assigns hub first, then prefs.
 */
package com.talritix.launcher.overlays.liveactivities;

import com.talritix.launcher.core.preferences.UserPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class IFoldNotificationListener_MembersInjector implements MembersInjector<IFoldNotificationListener> {
  private final Provider<MediaHub> hubProvider;

  private final Provider<UserPreferences> prefsProvider;

  private IFoldNotificationListener_MembersInjector(Provider<MediaHub> hubProvider,
      Provider<UserPreferences> prefsProvider) {
    this.hubProvider = hubProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(IFoldNotificationListener instance) {
    // Providers are queried on every call, so whether instances are shared comes from how those
    // providers are set up, not from this class.
    injectHub(instance, hubProvider.get());
    injectPrefs(instance, prefsProvider.get());
  }

  public static MembersInjector<IFoldNotificationListener> create(Provider<MediaHub> hubProvider,
      Provider<UserPreferences> prefsProvider) {
    return new IFoldNotificationListener_MembersInjector(hubProvider, prefsProvider);
  }

  /**
   * These static setters write a field directly without needing a provider, and assign whatever
   * value is passed without checks.
   */
  public static void injectHub(IFoldNotificationListener instance, MediaHub hub) {
    instance.hub = hub;
  }

  public static void injectPrefs(IFoldNotificationListener instance, UserPreferences prefs) {
    instance.prefs = prefs;
  }
}
