package com.elrifen

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 19's user agent. HttpURLConnectionClient fixes it when a process first uses it, so this
 * class asks Robolectric to instrument the connection package too, which gives it a sandbox of its
 * own: a new process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.elrifen.impl.connection"])
class PlatformInformationTest : ServerTest() {

    @Test
    fun job19PlatformInformationGoesIntoTheUserAgent() {
        val agents = CopyOnWriteArrayList<String>()
        val recorder = testServer {
            agents.add(it.requestHeaders.getFirst("User-Agent"))
            it.answer(200, "[]")
        }
        client.setPlatformInformation("Flutter", "3.1")
        // Not awaited: the recorder's empty answer holds no reply to the page view.
        client.initialize(configuration(recorder), null)
        idle(1000)
        assertEquals("Flutter 3.1 ElriFen Android SDK 7.3.0", agents.first())
    }
}
