package it.calmerel.interventi.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AltroDataViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static AltroDataViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if KeyModule.provide ever returns null, so a null name never reaches the string set.
    // The current literal always passes.
    return Preconditions.checkNotNullFromProvides(AltroDataViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder defers building the single shared factory until create() first runs, and class
   * initialization makes that one-time creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final AltroDataViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AltroDataViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
