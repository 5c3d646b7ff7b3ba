package it.calmerel.interventi.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StoricoDataViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static StoricoDataViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if KeyModule.provide ever returns null, so a null name never reaches the string set.
    // The current literal always passes.
    return Preconditions.checkNotNullFromProvides(StoricoDataViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final StoricoDataViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StoricoDataViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
