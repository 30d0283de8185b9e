/*
 * Creates a CameraViewModel from a Context taken from its provider. Each get constructs a separate
 * CameraViewModel, and the class holds no instance between calls.
 */
package io.prirolor.dynamic.ui.camera;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CameraViewModel_Factory implements Factory<CameraViewModel> {
  private final Provider<Context> contextProvider;

  public CameraViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CameraViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static CameraViewModel_Factory create(Provider<Context> contextProvider) {
    return new CameraViewModel_Factory(contextProvider);
  }

  public static CameraViewModel newInstance(Context context) {
    return new CameraViewModel(context);
  }
}
