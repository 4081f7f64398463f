/*
 * Checks jobs 21-31, the plugins that the replacement's interactions for screen "Home" start on a
 * page view. It judges them by what they leave in the client profile, what they publish through
 * the event manager and what they show on the activity. Most tests initialize and then call
 * pageView(), which runs the main looper for 1500 ms so that the plugins can load. collect gathers
 * published events into events, under the subscriber id "test" that ServerTest's teardown
 * unsubscribes.
 */
package com.elrifen

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.webkit.WebView
import android.widget.EditText
import com.elrifen.example.LoadingWebView
import com.elrifen.example.R
import com.elrifen.plugin.Toaster
import com.elrifen.plugin.events.ElriFenEventManager.EventName
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import com.elrifen.plugin.events.PropertiesDialogueEvent
import com.elrifen.plugin.events.RecommendationsDialogueEvent
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 21-31: the plugins that the replacement's interactions on screen "Home" start.
 */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest : ServerTest() {

    private val events = CopyOnWriteArrayList<Event>()
    /**
     * Records every event handed to it, in arrival order, for the assertions that follow.
     */
    private val collect = object : EventHandler {
        override fun handleEvent(event: Event) {
            events.add(event)
        }
    }

    @Test
    fun job21GlobalListenerStoresSystemAppAndVisitProperties() {
        initialize()
        pageView()
        val profile = client.profile
        assertEquals("Android", profile.getValue("currentosname"))
        assertEquals("com.elrifen.example", profile.getValue("mobile_app_id"))
        assertEquals(Locale.getDefault().language, profile.getValue("language"))
        // The single page view counts as one visit click.
        assertEquals("1", profile.getValue("visitclicks"))
    }

    @Test
    fun job22EngagementScoresContentUrlClickFormAndEvent() {
        initialize()
        pageView()
        val manager = client.eventManager
        manager.publishAdvancedEvent("addToCart", mapOf("category" to "shoes"))
        manager.publishFormSubmitEvent("#subscribe")
        manager.publishClickEvent("#subscribe")
        // Each string is one stored score as keyword=points, from ServerTest.scores; four are
        // stored after the page view and the three published events.
        assertEquals(listOf("K=6", "K=3", "K=4", "K=2"), scores("_engagement"))
    }

    @Test
    fun job23FormListenerCapturesTheFields() {
        initialize()
        pageView()
        activity.findViewById<EditText>(R.id.email).setText("ann@example.com")
        activity.findViewById<CheckBox>(R.id.newsletter).isChecked = true
        // Clicking the subscribe selector makes the form listener copy the fields; the checked box
        // is stored as the value "yes".
        client.eventManager.publishClickEvent("#subscribe")
        assertEquals("ann@example.com", client.profile.getValue("email"))
        assertEquals(listOf("yes"), client.profile.getValues("newsletter"))
    }

    @Test
    fun job24GeofencingPublishesTheEventsNearby() {
        initialize()
        client.eventManager.subscribe("nearStore", collect, false, "test")
        // The location is set before the page view, so geofencing finds the nearby store event on
        // that view.
        client.profile.setValue("mr_geo_latlong", "52.37,4.89")
        pageView()
        assertEquals(listOf("nearStore"), events.map { it.name })
    }

    @Test
    fun job25InterestRankerRanksUrlAndEvent() {
        initialize()
        pageView()
        client.eventManager.publishAdvancedEvent("addToCart", mapOf("category" to "shoes"))
        // The screen and the event's category each get their own points.
        assertEquals(listOf("Home=1", "shoes=2"), scores("_25"))
    }

    @Test
    fun job26PreferredHourStoresTheHourFrame() {
        initialize()
        pageView()
        // The stored value is JSON with a data array; its first entry's n is the hour frame and p
        // its points.
        val frame = JSONObject(client.profile.getValue("_hl_visit_hour")!!).getJSONArray("data").getJSONObject(0)
        // An hour range such as "3 PM - 4 PM".
        assertTrue(frame.getString("n").matches(Regex("\\d+ [AP]M - \\d+ [AP]M")))
        assertEquals(1, frame.getInt("p"))
    }

    @Test
    fun job27PropertiesDialogueFillsInTheProfileAndCountsTheView() {
        initialize()
        client.eventManager.subscribe(EventName.PROPERTIES_DIALOGUE, collect, false, "test")
        client.profile.setValue("firstname", "Ann")
        pageView()
        val config = JSONObject((events.single() as PropertiesDialogueEvent).config)
        assertEquals("Welcome back, Ann", config.getString("title"))
        // The dialogue's view is counted for interaction 27 once the flush has run.
        idle(5000)
        assertEquals(1, serverProfile().eventCounts["27"]?.get("VIEW"))
    }

    @Test
    fun job28RecommendationsDialoguePublishesTheStoresItems() {
        initialize()
        client.eventManager.subscribe(EventName.RECOMMENDATIONS_DIALOGUE, collect, false, "test")
        pageView()
        val event = events.single() as RecommendationsDialogueEvent
        assertEquals("shop", event.storeId)
        val picked = JSONObject(event.result!!).getJSONArray("picked")
        // Only these two item ids are picked, in this order.
        assertEquals(listOf("sneaker-1", "sandal-3"), (0 until picked.length()).map { picked.getJSONObject(it).getString("id") })
    }

    @Test
    fun job29VisitListenerRecordsTheVisit() {
        initialize()
        pageView()
        val profile = client.profile
        assertEquals("1", profile.getValue("total_visits"))
        assertEquals("1", profile.getValue("page_views"))
        // A first visit sets the first and last visit to the same value.
        assertEquals(profile.getValue("first_visit"), profile.getValue("last_visit"))
        assertEquals(listOf(profile.getValue("last_visit")), profile.getValues("visit_times"))
    }

    @Test
    @Config(shadows = [LoadingWebView::class])
    fun job30LightboxShowsTheContentUntilClosed() {
        initialize()
        pageView()
        idle(1000)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val wrapper = dialog.findViewById<View>(com.elrifen.R.id.wrapper)
        // The lightbox wrapper's left margin is 32.
        assertEquals(32, (wrapper.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        // Clicking the close icon dismisses the dialog.
        dialog.findViewById<View>(com.elrifen.R.id.closeIcon).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun job31ToasterSlidesInAfterItsTimer() {
        initialize()
        pageView()
        val toaster = activity.findViewById<View>(com.elrifen.R.id.toaster_height)
        assertTrue(toaster.isShown)
        // The toaster's view reports a layout height of 400.
        assertEquals(400, toaster.layoutParams.height)

        // A toaster loaded beside it puts the content into its own web view.
        Toaster().apply { init(client, context("31", mapOf("content" to "<p>Again</p>"))); onLoad() }
        idle(100)
        val views = activity.findViewById<ViewGroup>(android.R.id.content)
        // The last child of the content view is the newest toaster, which holds its own web view.
        val newest = views.getChildAt(views.childCount - 1).findViewById<WebView>(com.elrifen.R.id.webView)
        assertTrue(shadowOf(newest).lastLoadDataWithBaseURL.data.contains("Again"))
    }
}
