/*
 * Registers BatchViewModel in two maps keyed lazily by its class: one binds the instance as a
 * ViewModel, the other maps the same key to true.
 */
package io.prirolor.dynamic.ui.preview;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BatchViewModel_HiltModules {
  /**
   * Private constructor keeps this holder of nested modules from being instantiated.
   */
  private BatchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BatchViewModel.class)
    public abstract ViewModel binds(BatchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BatchViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
