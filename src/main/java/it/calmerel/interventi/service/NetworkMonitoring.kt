/*
 * connectionStatusUpdate is a cold Flow: each collector gets the current state first, then a
 * default-network callback that lives as long as it collects and is unregistered when it is
 * cancelled.
 */
package it.calmerel.interventi.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Whether the device is online, now and as it changes, from the platform's connectivity service. */
class NetworkMonitoring @Inject constructor(@ApplicationContext context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = cm.activeNetworkInfo?.isConnected == true

    val connectionStatusUpdate: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Another network may still be up when one is lost, so this re-checks instead of
                // sending false.
                trySend(isConnected())
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // This can fire repeatedly, so collectors may receive the same value several
                // times.
                trySend(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }
        }
        trySend(isConnected())
        cm.registerDefaultNetworkCallback(callback)
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }
}
