package com.elrifen

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.elrifen.example.R
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.Interaction
import com.elrifen.impl.InteractionContextImpl
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.stubs.ElriFenServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the server replacement on a free port, puts the device online and opens an activity with
 * the example's layout, titled "Home"; each test makes its own client.
 */
abstract class ServerTest {
    lateinit var server: ElriFenServer
    lateinit var client: ElriFenClientImpl
    lateinit var activity: Activity
    private val testServers = CopyOnWriteArrayList<HttpServer>()
    val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ElriFenServer().start()
        online(true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(R.layout.example)
        activity.title = "Home"
        client = ElriFenClientImpl()
    }

    /**
     * The event manager is one for the whole sandbox, so the handlers that a test's plugins and
     * subscribers leave behind are removed.
     */
    @After
    fun stopServer() {
        server.stop()
        testServers.forEach { it.stop(0) }
        val eventManager = ElriFenEventManager.getInstance()
        (1..40).forEach { eventManager.unsubscribe("$it") }
        eventManager.unsubscribe("test")
        eventManager.clearEvents()
    }

    /** Replaces the server with one that serves the given data. */
    fun serve(data: String) {
        server.stop()
        server = ElriFenServer(0, File.createTempFile("data", ".json").apply { writeText(data) }).start()
    }

    /** A test-only server for answers that the replacement never gives; returns its URL. */
    fun testServer(host: String = "127.0.0.1", answer: (HttpExchange) -> Unit): String {
        val testServer = HttpServer.create(InetSocketAddress(host, 0), 0)
        testServer.createContext("/") { exchange -> exchange.use(answer) }
        testServer.start()
        testServers.add(testServer)
        return "http://$host:${testServer.address.port}"
    }

    fun HttpExchange.answer(status: Int, body: String, vararg headers: Pair<String, String>) {
        headers.forEach { (name, value) -> responseHeaders.add(name, value) }
        sendResponseHeaders(status, body.length.toLong())
        responseBody.write(body.toByteArray())
    }

    fun online(on: Boolean) {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        val capabilities = shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork))
        if (on) {
            capabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            capabilities.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        } else {
            capabilities.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            capabilities.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
    }

    fun configuration(hostName: String = server.url) =
        ElriFenConfiguration.Builder().setHostName(hostName).setDebugMode(true).build(application)

    /** Initializes, then waits out the reload that the first profile starts. */
    fun initialize(client: ElriFenClientImpl = this.client, hostName: String = server.url): Result {
        val result = runBlocking { client.initializeAsync(configuration(hostName)) }
        idle(1000)
        return result
    }

    /** Ends this client's process after its last save, then initializes a new one from the saved files. */
    fun restart(): Result {
        idle(1000)
        client.scope.cancel()
        client = ElriFenClientImpl()
        return initialize()
    }

    fun pageView(screenName: String = "Home"): Result {
        val result = runBlocking { client.createPageViewEventAsync(screenName, activity) }
        idle(1500)
        return result
    }

    /** Runs the main looper while the SDK's background work goes on. */
    fun idle(millis: Long) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** An interaction context for a plugin made by the test, with the given en_US parameters. */
    fun context(id: String, parameters: Map<String, String> = emptyMap()) = InteractionContextImpl(
        Interaction(id, "", "", "", "", "", "", "", "", "en_US", mapOf("en_US" to parameters.mapValues { listOf(it.value) })),
        emptyList(), activity, "en_US"
    )

    fun serverProfile() = server.profiles.getValue(client.profile.id!!)

    fun methods(screenName: String? = null) =
        server.received.filter { screenName == null || it.screenName == screenName }.map { it.method }

    /** Each stored score as "keyword=points", for both the formatted and the half-time form. */
    fun scores(property: String) = client.profile.getValues(property).map { value ->
        val stored = JSONObject(value)
        if (stored.has("data")) {
            val data = stored.getJSONArray("data")
            (0 until data.length()).joinToString { data.getJSONObject(it).let { change -> change.getString("n") + "=" + change.getInt("p") } }
        } else {
            stored.keys().asSequence().filter { it != "TIME" }.joinToString { keyword ->
                stored.getJSONObject(keyword).let { days -> keyword + "=" + days.getInt(days.keys().next()) }
            }
        }
    }
}
