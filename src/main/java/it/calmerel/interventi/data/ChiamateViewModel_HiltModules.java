package it.calmerel.interventi.data;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChiamateViewModel_HiltModules {
  private ChiamateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds ChiamateViewModel into the ViewModel map under its full class name. The key must equal
     * the string KeyModule.provide returns, or the two entries diverge.
     */
    @Binds
    @IntoMap
    @StringKey("it.calmerel.interventi.data.ChiamateViewModel")
    public abstract ViewModel binds(ChiamateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "it.calmerel.interventi.data.ChiamateViewModel";
    }
  }
}
