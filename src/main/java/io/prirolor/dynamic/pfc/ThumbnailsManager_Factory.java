/*
 * Builds a ThumbnailsManager around a NativeManager fetched from the provider on each get. Two
 * calls therefore yield two ThumbnailsManager objects, and they share a NativeManager only if that
 * provider returns the same one.
 */
package io.prirolor.dynamic.pfc;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ThumbnailsManager_Factory implements Factory<ThumbnailsManager> {
  private final Provider<NativeManager> nativeManagerProvider;

  public ThumbnailsManager_Factory(Provider<NativeManager> nativeManagerProvider) {
    this.nativeManagerProvider = nativeManagerProvider;
  }

  @Override
  public ThumbnailsManager get() {
    return newInstance(nativeManagerProvider.get());
  }

  public static ThumbnailsManager_Factory create(
      Provider<NativeManager> nativeManagerProvider) {
    return new ThumbnailsManager_Factory(nativeManagerProvider);
  }

  public static ThumbnailsManager newInstance(NativeManager nativeManager) {
    return new ThumbnailsManager(nativeManager);
  }
}
