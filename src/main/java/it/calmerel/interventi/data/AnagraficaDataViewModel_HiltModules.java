/*
 * Makes AnagraficaDataViewModel obtainable through Hilt. BindsModule contributes the instance to a
 * ViewModel map in the ViewModel component. KeyModule publishes the class name in a key set in the
 * activity-retained component, so the class is known to be injectable before any ViewModel scope
 * exists.
 */
package it.calmerel.interventi.data;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class AnagraficaDataViewModel_HiltModules {
  private AnagraficaDataViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("it.calmerel.interventi.data.AnagraficaDataViewModel")
    public abstract ViewModel binds(AnagraficaDataViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      // Must equal the StringKey on binds above; if they differ, the key set names a class that
      // has no map entry.
      return "it.calmerel.interventi.data.AnagraficaDataViewModel";
    }
  }
}
