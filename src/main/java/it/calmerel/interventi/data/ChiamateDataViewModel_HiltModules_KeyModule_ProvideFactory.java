package it.calmerel.interventi.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ChiamateDataViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ChiamateDataViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(ChiamateDataViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder defers building the single shared factory until create() first runs, and class
   * initialization makes that one-time creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final ChiamateDataViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChiamateDataViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
