/*
 * Makes LoginViewModel creatable by Hilt's ViewModel factory. The activity-retained key set and
 * the ViewModel-scoped map both use the same fully qualified name, and the outer class only
 * namespaces the two modules.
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

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * IntoMap with StringKey adds a single entry; a second binding under the same key would make
     * Dagger reject the map.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("it.calmerel.interventi.data.LoginViewModel")
    public abstract ViewModel binds(LoginViewModel vm);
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
      return "it.calmerel.interventi.data.LoginViewModel";
    }
  }
}
