package com.elrifen.plugin.events

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The published events, kept until they are cleared or their screen is left.
 */
class EventQueue {
    val queue: MutableList<Event> = CopyOnWriteArrayList()

    fun addEvent(event: Event) {
        queue.add(event)
    }

    fun clearEvents() {
        queue.clear()
    }

    fun removeByScreenName(screenName: String) {
        queue.removeAll { it.location == screenName }
    }
}
