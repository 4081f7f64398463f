/*
 * The example app's one screen: it starts the SDK in debug mode against the host that the intent
 * gives, sends a page view and logs the profile id, the segments and what the plugins did.
 */
package com.elrifen.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import com.elrifen.Callback
import com.elrifen.ElriFenClient
import com.elrifen.Error
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.plugin.events.ElriFenEventManager.EventName
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import com.elrifen.plugin.events.PropertiesDialogueEvent
import com.elrifen.plugin.events.RecommendationsDialogueEvent

class ExampleActivity : Activity() {
    /**
     * The client is the shared instance, so calls here act on the same SDK state as the plugins.
     */
    private val client = ElriFenClient.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example)
        // Publishes a click event whose selector is the button's id, for any subscriber of click
        // events to react to.
        findViewById<View>(R.id.subscribe).setOnClickListener { client.eventManager.publishClickEvent("#subscribe") }
        // Syncs the profile with the server, then logs it; on an error, showProfile is not called.
        findViewById<View>(R.id.showProfile).setOnClickListener { client.updateProfile(then { showProfile() }) }

        val configuration = ElriFenConfiguration.Builder()
            .setHostName(intent.getStringExtra(HOST).orEmpty())
            .setDebugMode(true)
            .build(application)
        // The page view is sent only after initialize succeeds, and on the UI thread; if
        // initialize fails, the error is logged and nothing else runs.
        client.initialize(configuration, then { runOnUiThread { sendPageView() } })
    }

    private fun sendPageView() {
        val events = client.eventManager
        // The handlers are subscribed before the page view is created, so they are in place when
        // that screen's plugins publish. The casts assume events under these names have these
        // classes.
        events.subscribe(EventName.PROPERTIES_DIALOGUE, handler { log("Properties dialogue: ${(it as PropertiesDialogueEvent).config}") })
        events.subscribe(EventName.RECOMMENDATIONS_DIALOGUE, handler { log("Recommendations: ${(it as RecommendationsDialogueEvent).result}") })
        // This name is a plain string, so any Event carrying it matches, including ones built from
        // JSON; only its name is read, so no cast is needed.
        events.subscribe("nearStore", handler { log("Geofence event: ${it.name}") })
        client.profile.setValue("firstname", "Ann")
        client.createPageViewEvent("Home", this, callback = then {
            log("Profile id: ${client.profile.id}")
            // getSegmentsAsJson exists only on the implementation class, so this cast fails if the
            // client is a different ElriFenClient.
            log("Segments: ${(client as ElriFenClientImpl).getSegmentsAsJson()}")
        })
    }

    private fun showProfile() {
        // Names are sorted so the log order is stable; each name can map to several values.
        for (name in client.profile.profilePropertyNames.sorted()) {
            log("Profile $name = ${client.profile.getValues(name)}")
        }
    }

    /**
     * Wraps a lambda as a Callback: success runs the action, while any error is only logged and
     * the action is skipped.
     */
    private fun then(action: () -> Unit) = object : Callback {
        override fun onSuccess() = action()
        override fun onError(error: Error) = log("Error: $error")
    }

    private fun handler(action: (Event) -> Unit) = object : EventHandler {
        override fun handleEvent(event: Event) = action(event)
    }

    private fun log(message: String) {
        Log.i("ElriFenExample", message)
    }

    companion object {
        /**
         * The key of the intent extra that carries the host name.
         */
        const val HOST = "host"
    }
}
