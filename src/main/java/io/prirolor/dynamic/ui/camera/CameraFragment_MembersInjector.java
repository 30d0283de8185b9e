/*
 * Fills a CameraFragment's dynamicProcessor and storageUtil fields by assigning them directly,
 * each value obtained fresh from its provider. Direct assignment means those fields must be
 * non-private and visible within this package. The static per-field injectors let one dependency
 * be set without the other.
 */
package io.prirolor.dynamic.ui.camera;

import dagger.MembersInjector;

import io.prirolor.dynamic.utils.StorageUtil;

import javax.inject.Provider;

import photos.eyeq.dynamic.DynamicProcessor;

public final class CameraFragment_MembersInjector implements MembersInjector<CameraFragment> {
  private final Provider<DynamicProcessor> dynamicProcessorProvider;

  private final Provider<StorageUtil> storageUtilProvider;

  public CameraFragment_MembersInjector(Provider<DynamicProcessor> dynamicProcessorProvider,
      Provider<StorageUtil> storageUtilProvider) {
    this.dynamicProcessorProvider = dynamicProcessorProvider;
    this.storageUtilProvider = storageUtilProvider;
  }

  public static MembersInjector<CameraFragment> create(
      Provider<DynamicProcessor> dynamicProcessorProvider,
      Provider<StorageUtil> storageUtilProvider) {
    return new CameraFragment_MembersInjector(dynamicProcessorProvider, storageUtilProvider);
  }

  @Override
  public void injectMembers(CameraFragment instance) {
    // The processor is resolved and assigned before StorageUtil is requested, so if the storage
    // provider throws, the fragment is left with only dynamicProcessor set.
    injectDynamicProcessor(instance, dynamicProcessorProvider.get());
    injectStorageUtil(instance, storageUtilProvider.get());
  }

  public static void injectDynamicProcessor(CameraFragment instance,
      DynamicProcessor dynamicProcessor) {
    instance.dynamicProcessor = dynamicProcessor;
  }

  public static void injectStorageUtil(CameraFragment instance, StorageUtil storageUtil) {
    instance.storageUtil = storageUtil;
  }
}
