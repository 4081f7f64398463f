/*
 * Drives the client through jobs 1-20 against the server replacement that ServerTest starts. Each
 * test initializes its own ElriFenClientImpl, then checks both the client's state and what the
 * replacement received or stored. Most checks read server.received, the requests with their
 * method, screen name and query, or serverProfile(), the profile stored under the client's current
 * id. ServerTest's idle, initialize, pageView and restart run the main looper for fixed spans.
 * This lets the SDK's background work, such as flushes and reloads, finish before an assertion
 * reads its effect.
 */
package com.elrifen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.profile.ProfileIdManager
import com.elrifen.plugin.events.AdvancedEvent
import com.elrifen.plugin.events.ElriFenEventManager.EventName
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Jobs 1-20 of ../shared/jobs.md, each from the app's call through ElriFenClientImpl to the server
 * replacement.
 */
@RunWith(RobolectricTestRunner::class)
class ClientJobsTest : ServerTest() {

    /**
     * Reads the first string of the named member's array, for timeline entries whose fields the
     * replacement holds as arrays of strings; it throws if the member is absent.
     */
    private fun JsonObject.first(name: String) = get(name).asJsonArray[0].asString

    @Test
    fun job01InitializeRestoresWhatAnEarlierStartSaved() {
        // The empty host name is rejected, and the next call still succeeds, so a rejected call
        // leaves the client uninitialized.
        assertEquals(Error.InvalidParameters("Hostname is empty"), initialize(hostName = "").error)
        assertEquals(Result.success(), initialize())
        // A second initialize on the same client fails with AlreadyEnabled rather than starting
        // over.
        assertEquals(Error.AlreadyEnabled, initialize().error)
        // Under the INITIALIZE screen name, the profile fetch goes out before the first event.
        assertEquals(listOf("getProfile", "createEvent"), methods("INITIALIZE").take(2))

        client.profile.setValue("colour", "blue")
        // Gives the client 300 ms of looper time to save the change before a second client starts
        // from the same storage.
        idle(300)
        // A second client object in the same sandbox, initialized with the same configuration.
        val restarted = ElriFenClientImpl()
        assertEquals(Result.success(), initialize(restarted))
        // Both clients report the same id, so the second one read it back from storage instead of
        // making a new one.
        assertEquals(client.profile.id, restarted.profile.id)
        // The restored change went out with the restarted client's first page view, before any flush.
        assertEquals(listOf("blue"), serverProfile().properties["colour"])
    }

    @Test
    fun job02PageViewSendsOneBatchAndLoadsThePlugins() {
        initialize()
        client.profile.setValue("colour", "blue")
        // An empty screen name falls back to the activity's title, which ServerTest sets to
        // "Home".
        assertEquals(Result.success(), pageView(""))
        assertEquals("Home", client.screenName)
        // The page view's requests carry the pending property change between the profile fetch and
        // the event.
        assertEquals(listOf("getProfile", "setProperties", "createEvent"), methods("Home").take(3))
        // The id is stored per server URL and domain group, where a separate ProfileIdManager
        // finds it.
        assertEquals(client.profile.id, ProfileIdManager(application).getProfileId(server.url, client.profile.domainGroup))
        assertEquals("1", client.profile.getValue("page_views"))

        // The time sent names this moment, also in a zone on daylight saving time (one of the two is).
        val zone = TimeZone.getDefault()
        try {
            for (id in listOf("Australia/Sydney", "Europe/Amsterdam")) {
                // Parsing as OffsetDateTime and comparing instants only passes if the sent offset
                // matches the local time that was sent.
                TimeZone.setDefault(TimeZone.getTimeZone(id))
                pageView()
                val sent = OffsetDateTime.parse(server.received.last().query.getValue("time")).toInstant()
                // Within a minute of now, which leaves room for the test's own run time.
                assertTrue(abs(Duration.between(sent, Instant.now()).seconds) < 60)
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun job03EventsAreCountedAndFlushed() {
        initialize()
        // The async variant suspends, so runBlocking waits for its Result.
        assertEquals(Result.success(), runBlocking { client.createViewEventAsync("27") })
        client.createClickEvent("27")
        client.createClickEvent("27")
        client.createConversionEvent("28")
        // Runs 130 looper steps of 50 ms each, so that the periodic flush can deliver the four
        // events.
        idle(6500)
        val counts = mapOf("27" to mapOf("VIEW" to 1, "CLICK" to 2), "28" to mapOf("CONVERSION" to 1))
        assertEquals(counts, serverProfile().eventCounts)
        // What the flush delivered is not sent again after a restart.
        assertEquals(Result.success(), restart())
        assertEquals(counts, serverProfile().eventCounts)
        // A cancelled flush leaves the events to the next one.
        client.createClickEvent("28")
        // Cancels the running flush job and waits for it to end, so the click made just before
        // must still be pending.
        runBlocking { client.flushCommitLogTask.job!!.cancelAndJoin() }
        client.createClickEvent("28")
        idle(6500)
        // Both later clicks arrive beside the earlier conversion, the one pending during the
        // cancel included.
        assertEquals(mapOf("CONVERSION" to 1, "CLICK" to 2), serverProfile().eventCounts["28"])
    }

    @Test
    fun job04EventSendsItsPropertiesAsTimelineContext() {
        initialize()
        // The properties map becomes the data of a single timeline entry.
        val result = runBlocking { client.createEventAsync("purchase", mapOf("order" to "A1", "total" to 30), activity) }
        assertEquals(Result.success(), result)
        val stored = serverProfile().timeline.single()
        assertEquals("purchase", stored.get("type").asString)
        // Parsed back with JSONObject, so the check is on the JSON that the data string holds,
        // with the total kept as a number.
        assertEquals("""{"order":"A1","total":30}""", JSONObject(stored.get("data").asString).toString())
    }

    @Test
    fun job05TimelineEventsAreFlushed() {
        initialize()
        runBlocking {
            // Date(1500) is 1500 ms after the epoch, and the server receives that number as the
            // timestamp.
            assertEquals(Result.success(), client.createTimelineEventAsync("order", Date(1500), mapOf("item" to "x")))
            assertEquals(Result.success(), client.createTimelineEventByIdAsync("ev1", "order", Date(1600), mapOf("item" to "y")))
            // An empty type fails at once with InvalidParameters.
            assertEquals(
                Error.InvalidParameters("Timeline event type is empty."),
                client.createTimelineEventAsync("", Date(), mapOf<String, Any>()).error
            )
        }
        idle(6500)
        val timeline = serverProfile().timeline
        // Entries keep the order in which they were created.
        assertEquals(listOf("1500", "1600"), timeline.map { it.first("timestamp") })
        assertEquals(listOf("order", "order"), timeline.map { it.first("type") })
        // Only the second entry was made with its own event id.
        assertEquals("ev1", timeline[1].first("eventId"))
    }

    @Test
    fun job06RecommendationEventReachesTheStats() {
        initialize()
        runBlocking {
            // Each listed item is counted once under the store and the action.
            assertEquals(Result.success(), client.createRecommendationEventAsync("shop", "click", listOf("sneaker-1", "boot-2")))
            // An empty store id is rejected before anything is sent.
            assertEquals(Error.InvalidParameters("Store id is empty."), client.createRecommendationEventAsync("", "click", listOf("a")).error)
        }
        assertEquals(mapOf("sneaker-1" to mapOf("click" to 1), "boot-2" to mapOf("click" to 1)), server.recommendationStats["shop"])
    }

    @Test
    fun job07CreateProfileReplacesTheId() {
        initialize()
        val first = client.profile.id
        assertEquals(Result.success(), runBlocking { client.createProfileAsync() })
        assertNotEquals(first, client.profile.id)
        // The replacement keeps both profiles, so the old one is not deleted on the server.
        assertEquals(setOf(first, client.profile.id), server.profiles.keys)
    }

    @Test
    fun job08DeleteProfileClearsBothSides() {
        initialize()
        client.profile.setValue("colour", "blue")
        assertEquals(Result.success(), runBlocking { client.deleteProfileAsync() })
        assertTrue(server.profiles.isEmpty())
        assertNull(client.profile.id)
        // The pending colour change is dropped from the commit log instead of being sent later.
        assertTrue(client.commitLog.isEmpty)
        assertTrue(client.profile.profilePropertyNames.isEmpty())
    }

    @Test
    fun job09UpdateProfileSendsThenTakesTheServersValues() {
        initialize()
        // Written straight into the replacement's profile, so the client can only learn it from
        // the update's response.
        serverProfile().properties["fromServer"] = mutableListOf("x")
        client.profile.setValue("colour", "blue")
        // The update sends the pending colour first and then takes over the server's values.
        assertEquals(Result.success(), runBlocking { client.updateProfileAsync() })
        assertEquals(listOf("blue"), serverProfile().properties["colour"])
        assertEquals("x", client.profile.getValue("fromServer"))
    }

    @Test
    fun job10ProfileChangesReachTheServer() {
        initialize()
        val profile = client.profile
        runBlocking {
            assertEquals(Result.success(), profile.setValueAsync("colour", "blue"))
            assertEquals(Result.success(), profile.addValuesAsync("tags", mutableListOf("a", "b")))
            // These two increments, 2 then 3, arrive as one stored value, the string "5".
            assertEquals(Result.success(), profile.incrementValueAsync("count", 2))
            assertEquals(Result.success(), profile.incrementValueAsync("count", 3))
            assertEquals(Result.success(), profile.addConsentedObjectiveAsync("mail"))
            assertEquals(Result.success(), profile.addRefusedObjectiveAsync("calls"))
            // A name of a single space counts as empty and is rejected.
            assertEquals(Error.InvalidParameters("Property is empty"), profile.setValueAsync(" ", "x").error)
        }
        // The plain setter queues its change for the flush below.
        profile.privacyLegislation = "GDPR"
        // Added values can be read back locally at once, before any flush.
        assertEquals(listOf("a", "b"), profile.getValues("tags"))
        idle(6500)
        val expected = mapOf(
            "colour" to listOf("blue"), "tags" to listOf("a", "b"), "count" to listOf("5"),
            "consented_objectives" to listOf("mail"), "refused_objectives" to listOf("calls"), "privacy_legislation" to listOf("GDPR")
        )
        // The filter ignores any other properties that the stored profile holds.
        assertEquals(expected, serverProfile().properties.filterKeys { it in expected })
    }

    @Test
    fun job11SegmentsComeFromTheLastResponse() {
        initialize()
        client.profile.setValue("firstname", "Ann")
        pageView()
        // The segments are taken from the page view's response, which names segment "known" once a
        // first name is set.
        assertEquals(listOf("known"), client.segments.map { it.id })
        assertTrue(client.hasSegment("known"))
        assertFalse(client.hasSegment("newsletter"))
    }

    @Test
    fun job12LocaleChoosesThePluginsParameters() {
        initialize()
        // The nl_NL locale selects the plugin's Dutch parameters, whose text must appear in the
        // HTML the web view loaded.
        client.setLocale("nl_NL")
        pageView()
        val webView = activity.findViewById<WebView>(com.elrifen.R.id.webView)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Welkom, fijn je te zien"))
    }

    @Test
    fun job13SimulatorRequestsCarryTheUserAndReload() {
        initialize()
        // Simulator data adds a user name and a session id to the query of later requests.
        client.setSimulatorData("ann", "s1")
        idle(1000)
        // Only requests that carry both query values are counted.
        val simulated = server.received.filter { it.query["username"] == "ann" && it.query["mobileSessionId"] == "s1" }
        // Setting simulator data makes the client send these three requests in this order.
        assertEquals(listOf("getProfile", "getProperties", "createEvent"), simulated.map { it.method })

        // Cleared, so that the checks below see only the requests that follow the deep link.
        server.received.clear()
        // A deep link whose path holds a user name and a session id after the host.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.elrifen.example://127.0.0.1/bob/s2"))
        val linked = Robolectric.buildActivity(Activity::class.java, link).setup().get()
        runBlocking { client.createPageViewEventAsync("Home", linked) }
        idle(1000)
        // Every request after the link carries the user and session from its path.
        assertTrue(server.received.all { it.query["username"] == "bob" && it.query["mobileSessionId"] == "s2" })
        // The link also makes the client fetch the properties again.
        assertTrue("getProperties" in methods())
    }

    /**
     * A plugin registered by the app; it records each lifecycle call in calls so that the test can
     * check their order.
     */
    class AppPlugin : Plugin {
        override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
            // The parameters are printed as a map, for example {a=[b]}.
            calls.add("init ${interactionContext.parameters}")
        }
        override fun onLoad() {
            calls.add("onLoad")
        }
        override fun onDestroy() {
            calls.add("onDestroy")
        }
        override fun getPreloadProperties() = emptyList<String>()

        companion object {
            // Kept in the companion object, so it outlives each plugin instance the client
            // creates; the test clears it before use.
            val calls = CopyOnWriteArrayList<String>()
        }
    }

    @Test
    fun job14AppPluginIsLoadedAndDestroyed() {
        // Serves data whose only screen, Mine, holds one interaction with plugin class Mine and an
        // en_US parameter a = [b].
        serve("""{"screens":{"Mine":[{"id":"9","pluginClass":"Mine","parameters":[{"locale":"en_US","parameter":[{"id":"a","value":["b"]}]}]}]}}""")
        AppPlugin.calls.clear()
        // This registration, made before initialize, leads to no calls on the page view below.
        client.registerPluginClass(AppPlugin::class.java, "Mine")
        initialize()
        pageView("Mine")
        assertEquals(emptyList<String>(), AppPlugin.calls)

        // Registered again after initialize, so the next page view creates the plugin, passes it
        // its parameters and loads it.
        client.registerPluginClass(AppPlugin::class.java, "Mine")
        pageView("Mine")
        client.destroyPlugins()
        assertEquals(listOf("init {a=[b]}", "onLoad", "onDestroy"), AppPlugin.calls)
        pageView("Mine")
        pageView("Other")
        // Viewing Mine again repeats init and onLoad on a new instance, and the move to Other ends
        // it, so exactly three more calls follow.
        assertEquals(listOf("init {a=[b]}", "onLoad", "onDestroy"), AppPlugin.calls.drop(3))
    }

    @Test
    fun job15EventManagerHandsEventsToSubscribers() {
        initialize()
        val events = client.eventManager
        val handled = CopyOnWriteArrayList<String>()
        val handler = object : EventHandler {
            override fun handleEvent(event: Event) {
                handled.add(if (event is AdvancedEvent) event.eventName else event.name)
            }
        }
        // Once only and under the subscriber id "test", which ServerTest's teardown unsubscribes.
        events.subscribe(EventName.PROPERTIES_DIALOGUE, handler, true, "test")
        runBlocking {
            assertEquals(Result.success(), events.publishAsync(Event().apply { name = "propertiesDialogueEvent" }))
            // This publish succeeds, but the once-only handler has already been removed, so it is
            // not handled again.
            assertEquals(Result.success(), events.publishAsync(Event().apply { name = "propertiesDialogueEvent" }))
            assertEquals(Result.success(), events.publishAdvancedEventAsync("addToCart", listOf("shoes")))
        }
        // Advanced events are subscribed by their class name; handleAllEvents then hands over the
        // addToCart event that was published before this subscription.
        events.subscribe(AdvancedEvent::class.java.name, handler, false, "test")
        events.handleAllEvents()
        assertEquals(listOf("propertiesDialogueEvent", "addToCart"), handled)

        // A manager with no client set fails with InternalError instead of publishing.
        val withoutClient = runBlocking { ElriFenEventManagerImpl().publishAsync(Event()) }
        assertEquals(Error.InternalError("ElriFenClient is not set"), withoutClient.error)
        // Once the client is disabled, publishing fails with NotEnabled.
        client.setEnabled(false)
        assertEquals(Error.NotEnabled, runBlocking { events.publishAsync(Event()) }.error)
    }

    @Test
    fun job16GetViewFindsTheViewByItsIdName() {
        initialize()
        pageView()
        // A selector of "#" plus an id name finds the view with that resource id.
        assertEquals(activity.findViewById(com.elrifen.example.R.id.email), client.getView("#email"))
        assertNull(client.getView("#nothing"))
        // Without the leading "#", nothing is found.
        assertNull(client.getView("email"))
    }

    @Test
    fun job17NotSupportedApiDisablesTheClientForGood() {
        // Answers every request with an empty array and the header API: NOT_SUPPORTED.
        val retired = testServer { it.answer(200, "[]", "API" to "NOT_SUPPORTED") }
        val result = initialize(hostName = retired)
        assertTrue(result.error is Error.InteractionRetrievalError)
        assertFalse(client.isEnabled)
        assertEquals(Error.NotEnabled, runBlocking { client.createViewEventAsync("27") }.error)
        // A separate ProfileIdManager also reads the client as disabled, so the disabled state was
        // stored.
        assertFalse(ProfileIdManager(application).isEnabled)
    }

    @Test
    fun job18OfflineChangesAreKeptRestoredAndFlushed() {
        initialize()
        online(false)
        // Offline, the page view fails with NoNetworkConnectionError instead of being queued as a
        // result.
        assertEquals(Error.NoNetworkConnectionError, pageView().error)
        client.profile.setValue("offline", "yes")
        client.createClickEvent("27")
        client.createTimelineEvent("order", Date(1500), mapOf("item" to "x"), null)
        // The first process ends; the next one starts offline from the saved files.
        assertEquals(Error.NoNetworkConnectionError, restart().error)
        // The property, the click and the timeline event survived the restart as three entries.
        assertEquals(3, client.commitLog.size)

        online(true)
        // After going online, this connectivity broadcast starts the flush of the restored log.
        application.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle(6500)
        assertEquals(listOf("yes"), serverProfile().properties["offline"])
        assertEquals(mapOf("27" to mapOf("CLICK" to 1)), serverProfile().eventCounts)
        // After the next start, nothing that the flush delivered is sent twice.
        restart()
        // After this restart, neither the counts nor the single timeline entry have been sent
        // twice.
        assertEquals(mapOf("27" to mapOf("CLICK" to 1)), serverProfile().eventCounts)
        assertEquals(1, serverProfile().timeline.size)
    }

    @Test
    fun job19LabelsValuesAndSegmentsAsJson() {
        initialize()
        client.profile.setValue("firstname", "Ann")
        pageView()
        assertEquals("""[{"id":"known","name":"Known by name"}]""", client.getSegmentsAsJson())
        client.loadPropertyLabels()
        var loaded: Boolean? = null
        // loaded stays null if neither callback method runs within the idle below.
        client.loadProfileValues(object : Callback {
            override fun onSuccess() {
                loaded = true
            }
            override fun onError(error: Error) {
                loaded = false
            }
        })
        idle(500)
        // Labels are keyed by property name, then by value.
        assertEquals(mapOf("yes" to "Reads the newsletter"), client.profile.propertyLabels?.get("newsletter"))
        assertEquals(true, loaded)
        assertEquals("Ann", client.profile.getValue("firstname"))
    }

    @Test
    fun job20InstallReferrerOutcomeIsLogged() {
        initialize()
        // Initialize logs the install referrer outcome under the BC_CLIENT tag; under Robolectric,
        // that outcome is the not-supported message.
        assertTrue(ShadowLog.getLogsForTag("BC_CLIENT").any { it.msg == "Install referrer API not supported." })
    }
}
