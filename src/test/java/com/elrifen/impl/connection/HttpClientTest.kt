/*
 * Drives HttpURLConnectionClient.execute against small local servers and checks three behaviours.
 * A 5xx answer makes the shared requestBackoffPolicy suppress requests until its wait ends. At
 * most one redirect is followed, and the Cookie header is kept only on the same origin. An API
 * header of NOT_SUPPORTED turns even a 200 into NotSupportedAPIException. Because the policy lives
 * on the client object and outlasts a single test, endBackoff clears it after each test.
 */
package com.elrifen.impl.connection

import com.elrifen.ServerTest
import com.elrifen.impl.connection.HttpURLConnectionClient.HttpURLConnectionRequest
import java.io.IOException
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * HttpURLConnectionClient against small test servers that answer the statuses and headers that
 * the server replacement never sends.
 */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest : ServerTest() {
    /**
     * Sends a GET with an empty body, passing "dg" and the URL itself as the last two arguments of
     * execute.
     */
    private fun get(url: String, headers: Map<String, String> = emptyMap()) =
        HttpURLConnectionClient.execute(HttpURLConnectionRequest("GET", URL(url), headers, ""), "dg", url)

    @After
    fun endBackoff() {
        // Without this, a backoff left by one test's 503 would make the first request of the next
        // test fail as suppressed.
        HttpURLConnectionClient.requestBackoffPolicy.registerSuccess()
    }

    @Test
    fun serverErrorsHoldRequestsBack() {
        var calls = 0
        // The counter shows which requests really reach the server; Retry-After asks for a
        // one-second wait.
        val url = testServer { calls++; it.answer(503, "", "Retry-After" to "1") }
        assertEquals("Server unavailable, status code: 503", assertThrows(IOException::class.java) { get(url) }.message)
        // Within that second the request fails without reaching the server, so calls stays at 1.
        assertTrue(assertThrows(IOException::class.java) { get(url) }.message!!.startsWith("Request to ElriFen suppressed"))
        assertEquals(1, calls)

        // A sleep of 1100 ms outlasts the one-second Retry-After, so the next request reaches the
        // server again and gets a fresh 503.
        Thread.sleep(1100)
        assertThrows(IOException::class.java) { get(url) }
        assertEquals(2, calls)

        // A fresh policy shows that two errors with no Retry-After leave a remaining wait above
        // one second and at most two seconds.
        val policy = RequestBackoffPolicy()
        policy.registerServerError(null)
        policy.registerServerError(null)
        assertTrue(policy.remainingBackoffMs() in 1001..2000)
        val inFiveSeconds = ZonedDateTime.now().plusSeconds(5).format(DateTimeFormatter.RFC_1123_DATE_TIME)
        // The RFC 1123 date keeps whole seconds only, and time passes before parsing, so a date
        // five seconds ahead can come back as less than 5000 ms. Unparseable text such as soon
        // gives null.
        assertTrue(RequestBackoffPolicy.parseRetryAfter(inFiveSeconds)!! in 3000..5000)
        assertNull(RequestBackoffPolicy.parseRetryAfter("soon"))
    }

    @Test
    fun redirectsKeepTheCookieOnlyOnTheSameOrigin() {
        val cookies = CopyOnWriteArrayList<String?>()
        // This server is registered under the host name localhost, so it sits on a different
        // origin from the server below.
        val elsewhere = testServer("localhost") { cookies.add(it.requestHeaders.getFirst("Cookie")); it.answer(200, "elsewhere") }
        val origin = testServer {
            cookies.add(it.requestHeaders.getFirst("Cookie"))
            when (it.requestURI.path) {
                "/away" -> it.answer(302, "", "Location" to "$elsewhere/x")
                "/choice" -> it.answer(300, """{"location":"/here"}""")
                "/moved" -> it.answer(301, "", "Location" to "/here")
                "/again" -> it.answer(302, "", "Location" to "/moved")
                "/down" -> it.answer(302, "", "Location" to "/error")
                "/error" -> it.answer(503, "")
                else -> it.answer(200, "here")
            }
        }
        val cookie = mapOf("Cookie" to "BCSessionID=p1")
        assertEquals("elsewhere", get("$origin/away", cookie))
        assertEquals("here", get("$origin/moved", cookie))
        assertEquals("here", get("$origin/choice", cookie))
        // Trace of the Cookie headers received: /away carries the cookie, and the redirect to the
        // other origin drops it (null). /moved and its /here target both keep it. /choice and its
        // /here target keep it too; that 300 answer names its target in a JSON location field of
        // the body, not in a Location header.
        assertEquals(listOf("BCSessionID=p1", null, "BCSessionID=p1", "BCSessionID=p1", "BCSessionID=p1", "BCSessionID=p1"), cookies)

        // One redirect is followed: a second one fails, and a server error there backs off.
        assertEquals("Redirect target answered with status code: 301", assertThrows(IOException::class.java) { get("$origin/again") }.message)
        // /down is redirected to /error, whose 503 reaches the backoff policy even though it came
        // from a redirect target, so the plain request that follows is suppressed.
        assertThrows(IOException::class.java) { get("$origin/down") }
        assertTrue(assertThrows(IOException::class.java) { get(origin) }.message!!.startsWith("Request to ElriFen suppressed"))
    }

    @Test
    fun notSupportedApiStopsTheRequest() {
        // The API header is checked even on a 200 answer; SUPPORTED lets the body through.
        val url = testServer { it.answer(200, "[]", "API" to "NOT_SUPPORTED") }
        assertThrows(NotSupportedAPIException::class.java) { get(url) }
        assertEquals("[]", get(testServer { it.answer(200, "[]", "API" to "SUPPORTED") }))
    }

    @Test
    fun notSupportedDuringAFlushDisablesTheClient() {
        initialize()
        client.profile.setValue("colour", "blue")
        client.configuration.hostName = testServer { it.answer(200, "[]", "API" to "NOT_SUPPORTED") }
        // flush is called directly with the client's own collaborators against a server that
        // answers NOT_SUPPORTED. The test expects the client to be disabled afterwards and no
        // exception to escape.
        client.flushCommitLogTask.flush(
            client, client.rpcConnector, client.requestLog, client.commitLog, client.configuration,
            client.profile.profileIdManager, client.profile.cache
        )
        assertFalse(client.isEnabled)
    }
}
