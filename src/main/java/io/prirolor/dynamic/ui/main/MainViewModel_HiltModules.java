/*
 * Registers MainViewModel in Hilt's view-model maps under its class key. BindsModule exposes the
 * concrete class as a ViewModel. KeyModule adds a true flag under the same key.
 */
package io.prirolor.dynamic.ui.main;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds maps the MainViewModel binding to ViewModel without a factory method, so the map entry
     * uses MainViewModel's own construction.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    public abstract ViewModel binds(MainViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true. The class key of the entry records that MainViewModel is
     * registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
