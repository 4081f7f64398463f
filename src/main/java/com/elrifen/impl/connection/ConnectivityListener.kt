/*
 * Tells the client whenever the device's connectivity changes. Each new instance registers itself
 * at once for the system's connectivity-change broadcast. On each such broadcast, onReceive waits
 * for the shared isOnline check, logs the result and passes it to the client's
 * onConnectivityChanged. isOnline is also public on the companion, so other code can call it.
 */
package com.elrifen.impl.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ConnectivityListener constructor(context: Context, private val elriFenClient: ElriFenClientImpl) : BroadcastReceiver() {

    private val CONNECTIVITY_CHANGE_IDENTIFIER = "android.net.conn.CONNECTIVITY_CHANGE"

    companion object {
        private val LOG = Logger.getInstance("BC_CONNECTIVITYLISTENER")
        private const val MAX_RETRIES = 2
        private const val DELAY_RETRY = 500L

        /**
         * Returns false at once for a null context. Otherwise it makes up to MAX_RETRIES attempts
         * and returns true as soon as one capability or transport matches. An exception is logged
         * and counts as a failed attempt.
         */
        suspend fun isOnline(context: Context?): Boolean {
            if (context == null) return false

            for (retryCount in 0 until MAX_RETRIES) {
                try {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                    // API 23 and later read the active network's NetworkCapabilities; older
                    // versions use the deprecated NetworkInfo, where a null network falls through
                    // to a retry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        if (capabilities != null) {
                            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
                        }
                    } else {
                        val networkInfo = connectivityManager.activeNetworkInfo
                        if (networkInfo?.isConnected == true) return true
                        when (networkInfo?.type) {
                            ConnectivityManager.TYPE_MOBILE -> return true
                            ConnectivityManager.TYPE_WIFI -> return true
                            ConnectivityManager.TYPE_ETHERNET -> return true
                            ConnectivityManager.TYPE_VPN -> return true
                        }
                    }
                } catch (e: Exception) {
                    LOG.error("Error checking network connectivity", e)
                }
                // Waits only between attempts. With MAX_RETRIES at 2, attempt 0 waits 500 ms and
                // attempt 1 goes straight to returning false, so an offline device costs about 500
                // ms.
                if (retryCount + 1 < MAX_RETRIES) {
                    LOG.info("Network connectivity not available, retrying...")
                    withContext(Dispatchers.IO) {
                        delay(DELAY_RETRY)
                    }
                }
            }
            return false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (CONNECTIVITY_CHANGE_IDENTIFIER == intent.action) {
            // runBlocking holds the receiver's thread, by default the main thread, for the whole
            // check, including the retry delay.
            val isOnline = runBlocking {
                isOnline(context)
            }
            LOG.info("Connectivity: $isOnline")
            elriFenClient.onConnectivityChanged(isOnline)
        }
    }

    init {
        context.registerReceiver(this, IntentFilter(CONNECTIVITY_CHANGE_IDENTIFIER))
    }
}
