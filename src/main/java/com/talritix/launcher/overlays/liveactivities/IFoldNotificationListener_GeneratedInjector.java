/*
 * Dagger component hook that injects dependencies into an IFoldNotificationListener.
 */
package com.talritix.launcher.overlays.liveactivities;

public interface IFoldNotificationListener_GeneratedInjector {
  void injectIFoldNotificationListener(IFoldNotificationListener iFoldNotificationListener);
}
