/*
 * Registers CropViewModel in Hilt's view-model maps under its class key. BindsModule exposes the
 * concrete class as a ViewModel. KeyModule adds a true flag under the same key.
 */
package io.prirolor.dynamic.ui.crop;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CropViewModel_HiltModules {
  private CropViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds maps the CropViewModel binding to ViewModel without a factory method, so the map entry
     * uses CropViewModel's own construction.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CropViewModel.class)
    public abstract ViewModel binds(CropViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true. The class key of the entry records that CropViewModel is
     * registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CropViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
