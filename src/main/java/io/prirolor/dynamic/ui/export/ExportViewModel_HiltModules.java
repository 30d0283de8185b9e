/*
 * Registers ExportViewModel in Hilt's view-model maps under its class key. BindsModule exposes the
 * concrete class as a ViewModel. KeyModule adds a true flag under the same key.
 */
package io.prirolor.dynamic.ui.export;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ExportViewModel_HiltModules {
  private ExportViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds maps the ExportViewModel binding to ViewModel without a factory method, so the map
     * entry uses ExportViewModel's own construction.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ExportViewModel.class)
    public abstract ViewModel binds(ExportViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true. The class key of the entry records that ExportViewModel is
     * registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ExportViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
