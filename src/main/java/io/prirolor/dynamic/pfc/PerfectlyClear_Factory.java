/*
 * Builds a PerfectlyClear from four dependencies: Context, NativeManager, ThumbnailsManager and
 * StorageUtil. On every get it resolves the providers in that order and passes the results to the
 * constructor. The static newInstance fixes the argument order the constructor expects.
 */
package io.prirolor.dynamic.pfc;

import android.content.Context;

import dagger.internal.Factory;

import io.prirolor.dynamic.utils.StorageUtil;

import javax.inject.Provider;

public final class PerfectlyClear_Factory implements Factory<PerfectlyClear> {
  private final Provider<Context> contextProvider;

  private final Provider<NativeManager> nativeManagerProvider;

  /**
   * ThumbnailsManager is itself built from a NativeManager, so the NativeManager passed here and
   * the one inside the ThumbnailsManager are the same object only if the NativeManager provider
   * returns one shared instance.
   */
  private final Provider<ThumbnailsManager> thumbnailsManagerProvider;

  private final Provider<StorageUtil> storageUtilProvider;

  public PerfectlyClear_Factory(Provider<Context> contextProvider,
      Provider<NativeManager> nativeManagerProvider,
      Provider<ThumbnailsManager> thumbnailsManagerProvider,
      Provider<StorageUtil> storageUtilProvider) {
    this.contextProvider = contextProvider;
    this.nativeManagerProvider = nativeManagerProvider;
    this.thumbnailsManagerProvider = thumbnailsManagerProvider;
    this.storageUtilProvider = storageUtilProvider;
  }

  @Override
  public PerfectlyClear get() {
    // Providers run left to right, so if the StorageUtil provider throws, the Context,
    // NativeManager and ThumbnailsManager have already been obtained and are then dropped.
    return newInstance(contextProvider.get(), nativeManagerProvider.get(), thumbnailsManagerProvider.get(), storageUtilProvider.get());
  }

  public static PerfectlyClear_Factory create(Provider<Context> contextProvider,
      Provider<NativeManager> nativeManagerProvider,
      Provider<ThumbnailsManager> thumbnailsManagerProvider,
      Provider<StorageUtil> storageUtilProvider) {
    return new PerfectlyClear_Factory(contextProvider, nativeManagerProvider, thumbnailsManagerProvider, storageUtilProvider);
  }

  public static PerfectlyClear newInstance(Context context, NativeManager nativeManager,
      ThumbnailsManager thumbnailsManager, StorageUtil storageUtil) {
    return new PerfectlyClear(context, nativeManager, thumbnailsManager, storageUtil);
  }
}
