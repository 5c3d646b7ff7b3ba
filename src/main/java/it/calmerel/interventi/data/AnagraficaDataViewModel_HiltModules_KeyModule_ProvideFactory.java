package it.calmerel.interventi.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AnagraficaDataViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static AnagraficaDataViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(AnagraficaDataViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final AnagraficaDataViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AnagraficaDataViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
