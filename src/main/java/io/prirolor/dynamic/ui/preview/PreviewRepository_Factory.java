/*
 * Builds a PreviewRepository around a ThumbnailsManager taken from a provider, either on demand
 * through get() or directly through newInstance.
 */
package io.prirolor.dynamic.ui.preview;

import dagger.internal.Factory;

import io.prirolor.dynamic.pfc.ThumbnailsManager;

import javax.inject.Provider;

public final class PreviewRepository_Factory implements Factory<PreviewRepository> {
  private final Provider<ThumbnailsManager> thumbnailsProvider;

  public PreviewRepository_Factory(Provider<ThumbnailsManager> thumbnailsProvider) {
    this.thumbnailsProvider = thumbnailsProvider;
  }

  @Override
  public PreviewRepository get() {
    // Each call pulls the manager from the provider and constructs a new repository; whether the
    // manager is shared depends on the provider.
    return newInstance(thumbnailsProvider.get());
  }

  public static PreviewRepository_Factory create(
      Provider<ThumbnailsManager> thumbnailsProvider) {
    return new PreviewRepository_Factory(thumbnailsProvider);
  }

  public static PreviewRepository newInstance(ThumbnailsManager thumbnails) {
    return new PreviewRepository(thumbnails);
  }
}
