/*
 * The example's host: Robolectric plays the device (online, location permission granted, a last
 * known position), and the server replacement in stubs/ plays the ElriFen server unless
 * -Delrifen.host names another. It opens ExampleActivity, lets a user type and tap as a person
 * would, and prints the SDK's log. Run it with the command in the README.
 */
package com.elrifen.example

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.elrifen.stubs.ElriFenServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/** Robolectric has no web engine: this WebView reports each page it is given as loaded, as a device's does. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    init {
        performSuccessfulPageLoadClientCallbacks()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class ExampleHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val server = ElriFenServer().start()
        val application = RuntimeEnvironment.getApplication()
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.3731; longitude = 4.8922; time = System.currentTimeMillis() }
        shadowOf(application.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)

        val intent = Intent(application, ExampleActivity::class.java).putExtra(ExampleActivity.HOST, System.getProperty("elrifen.host", server.url))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        runFor(4)
        println("Lightbox showing: ${ShadowDialog.getLatestDialog()?.isShowing}")
        println("Toaster showing: ${activity.findViewById<View>(com.elrifen.R.id.toaster_height)?.isShown}")

        activity.findViewById<EditText>(R.id.email).setText("ann@example.com")
        activity.findViewById<View>(R.id.newsletter).performClick()
        activity.findViewById<View>(R.id.subscribe).performClick()
        runFor(7)
        activity.findViewById<View>(R.id.showProfile).performClick()
        runFor(2)
        server.stop()
    }

    /** Lets the SDK's threads work while the main looper runs what they post to it. */
    private fun runFor(seconds: Int) {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
