/*
 * Lets each activity hold a NavHostFragment with id nav_host_fragment in its layout and ties the
 * action bar to that host's NavController. onCreate sets the content view first, since the
 * fragment can only be found after that, and onSupportNavigateUp lets the controller handle the up
 * arrow before the activity does.
 */
package it.calmerel.interventi.ui.activity

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import it.calmerel.interventi.R
import it.calmerel.interventi.ui.BaseActivity

/** Hosts a navigation graph under the action bar, which shows each screen's label and back arrow. */
abstract class NavActivity(private val layout: Int) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        val nav = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // An AppBarConfiguration built from the graph treats only the graph's start destination as
        // top level, so that is the only screen without a back arrow.
        NavigationUI.setupActionBarWithNavController(this, nav, AppBarConfiguration(nav.graph))
    }

    override fun onSupportNavigateUp(): Boolean =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.navigateUp() ||
            super.onSupportNavigateUp()
}

/** The login and the configuration screen. */
class StartActivity : NavActivity(R.layout.activity_start)

/** Home and every job after login. */
class MainActivity : NavActivity(R.layout.activity_main)
