package com.elrifen.plugin.events

/**
 * Base of every published event. Handlers are looked up by name, which is the event's class name
 * unless the event names itself; Gson builds plain Events with the name that the JSON gives.
 */
open class Event {
    var name: String = javaClass.name

    /**
     * The screen the event was published on.
     */
    var location: String? = null

    val screenName: String?
        get() = location

    /**
     * Identifiers of the subscribers that handled this event.
     */
    val handledBy: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun addHandledBy(identifier: String) {
        handledBy.add(identifier)
    }
}
