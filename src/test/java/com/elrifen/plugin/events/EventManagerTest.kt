/*
 * Checks how ElriFenEventManagerImpl queues published events and hands them to subscribers, by
 * having each handler append "tag eventName" to a shared list and comparing that list in order.
 * Before each test, initialize() runs and only then does the manager get the client.
 */
package com.elrifen.plugin.events

import com.elrifen.Error
import com.elrifen.ServerTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventManagerTest : ServerTest() {
    private val manager = ElriFenEventManagerImpl()
    private val advanced = AdvancedEvent::class.java.name
    private val handled = CopyOnWriteArrayList<String>()

    /**
     * The cast assumes only advanced events reach these handlers; handler("a") given "first" adds
     * "a first".
     */
    private fun handler(tag: String) = object : EventHandler {
        override fun handleEvent(event: Event) {
            handled.add("$tag ${(event as AdvancedEvent).eventName}")
        }
    }

    /**
     * runBlocking waits for the publish to finish, so the assertions after it see its effect.
     */
    private fun publish(eventName: String) = runBlocking { manager.publishAdvancedEventAsync(eventName, listOf()) }

    @Before
    fun enable() {
        initialize()
        manager.setElriFenClient(client)
    }

    @Test
    fun queuedEventsReachEverySubscriberOnce() {
        manager.subscribe(advanced, handler("a"), false, "a")
        publish("first")
        manager.subscribe(advanced, handler("b"), false, "b")
        publish("second")
        manager.handleAllEvents()
        // "first" was published before "b" subscribed, yet "b first" is expected, so queued events
        // must reach late subscribers when handleAllEvents runs.
        assertEquals(listOf("a first", "b first", "a second", "b second"), handled)

        manager.unsubscribe("a")
        publish("third")
        assertEquals("b third", handled.last())
        // After "a" is removed, "third" reaches only "b" with no handleAllEvents call: four
        // entries plus one makes 5.
        assertEquals(5, handled.size)

        manager.subscribe(ClickEvent::class.java.name, object : EventHandler {
            override fun handleEvent(event: Event) = throw IllegalStateException("broken")
        }, false, "c")
        assertTrue(runBlocking { manager.publishClickEventAsync("#subscribe") }.error is Error.InternalError)
        // A throwing handler must turn into an InternalError result, and no advanced handler may
        // run.
        assertEquals(5, handled.size)
    }

    @Test
    fun leavingAScreenDropsItsEvents() {
        client.screenName = "First"
        publish("onFirst")
        client.screenName = "Second"
        publish("onSecond")
        manager.cleanup()
        manager.subscribe(advanced, handler("late"), false, "late")
        manager.handleAllEvents()
        // After cleanup, the event queued on "Second" must be gone while the one from "First"
        // still reaches a new subscriber.
        assertEquals(listOf("late onFirst"), handled)

        manager.clearEvents()
        manager.subscribe(advanced, handler("later"), true, "later")
        manager.handleAllEvents()
        publish("next")
        publish("last")
        // clearEvents leaves nothing for handleAllEvents. "later", subscribed with true, is
        // expected to get only "next", while "late" gets both events.
        assertEquals(listOf("late onFirst", "late next", "later next", "late last"), handled)
    }
}
