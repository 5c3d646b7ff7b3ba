/*
 * Carries the detail screen's navigation arguments: a required seriale string and a goStampa flag
 * that defaults to false. An instance can be written to a Bundle or a SavedStateHandle under the
 * same two keys. The companion rebuilds it from either source and throws IllegalArgumentException
 * when seriale is absent or null.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class DetFragmentArgs(
  val seriale: String,
  val goStampa: Boolean = false
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
      val result = Bundle()
      result.putString("seriale", this.seriale)
      result.putBoolean("goStampa", this.goStampa)
      return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
      val result = SavedStateHandle()
      result.set("seriale", this.seriale)
      result.set("goStampa", this.goStampa)
      return result
  }

  companion object {
      @JvmStatic
      fun fromBundle(bundle: Bundle): DetFragmentArgs {
          // Sets the loader before any read, so that parcelled values are unmarshalled with this
          // class's loader.
          bundle.setClassLoader(DetFragmentArgs::class.java.classLoader)
          val __seriale : String?
          if (bundle.containsKey("seriale")) {
              __seriale = bundle.getString("seriale")
              if (__seriale == null) {
                  throw IllegalArgumentException("Argument \"seriale\" is marked as non-null but was passed a null value.")
              }
          } else {
              throw IllegalArgumentException("Required argument \"seriale\" is missing and does not have an android:defaultValue")
          }
          val __goStampa : Boolean
          // A missing goStampa falls back to false. getBoolean also returns false when the key
          // holds a non-boolean value.
          if (bundle.containsKey("goStampa")) {
              __goStampa = bundle.getBoolean("goStampa")
          } else {
              __goStampa = false
          }
          return DetFragmentArgs(__seriale, __goStampa)
      }

      @JvmStatic
      fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): DetFragmentArgs {
          val __seriale : String?
          if (savedStateHandle.contains("seriale")) {
              __seriale = savedStateHandle.get<String?>("seriale")
              if (__seriale == null) {
                  throw IllegalArgumentException("Argument \"seriale\" is marked as non-null but was passed a null value")
              }
          } else {
              throw IllegalArgumentException("Required argument \"seriale\" is missing and does not have an android:defaultValue")
          }
          // Unlike the Bundle path, a goStampa key that is present but holds null fails here
          // instead of defaulting. For example, goStampa=null throws, while an absent key gives
          // false.
          val __goStampa : Boolean?
          if (savedStateHandle.contains("goStampa")) {
              __goStampa = savedStateHandle.get<Boolean?>("goStampa")
              if (__goStampa == null) {
                  throw IllegalArgumentException("Argument \"goStampa\" of type boolean does not support null values")
              }
          } else {
              __goStampa = false
          }
          return DetFragmentArgs(__seriale, __goStampa)
      }
  }
}
