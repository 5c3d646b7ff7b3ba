/*
 * Holds the app-wide state: the preferences store, the logged-in technician as observable data,
 * that technician's feature flags and a shared date format. The application is also its own
 * LifecycleOwner and stays RESUMED from onCreate onward, so observers bound to it stay active for
 * the whole process. Other code reaches it through App.instance. That value is set in onCreate, so
 * it must not be read before the application has been created.
 */
package it.calmerel.interventi

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import dagger.hilt.android.HiltAndroidApp
import it.calmerel.interventi.models.Conf
import it.calmerel.interventi.models.LoginOut
import java.time.format.DateTimeFormatter
import timber.log.Timber

@HiltAndroidApp(Application::class)
class App : Hilt_App(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /** The settings: server address, chosen warehouse, stored login, running time-sheet entry. */
    val dataStore by lazy { PreferenceDataStoreFactory.create { preferencesDataStoreFile("settings") } }

    /** The logged-in technician, or null. */
    val token = MutableLiveData<LoginOut?>()

    /** The feature flags of the logged-in technician. */
    var appConfig: Conf = Conf()

    /**
     * Trimmed tenant of the current login. It is empty when nobody is logged in or the login has
     * no tenant.
     */
    val TENANT: String get() = token.value?.tenant?.trim().orEmpty()

    val formatterDate: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Set straight to RESUMED and never moved back, so LiveData observers that use the
        // application as owner always receive updates.
        registry.currentState = Lifecycle.State.RESUMED
        // A tree is planted only when none exists yet, so a tree planted earlier does not lead to
        // every log line being written twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }

    companion object {
        /**
         * JvmName gives Java callers App.instance() as the getter. getInstance returns the same
         * value as a static method.
         */
        @get:JvmName("instance")
        lateinit var instance: App
            private set

        @JvmStatic
        fun getInstance(): App = instance
    }
}
