package com.elrifen.plugin.events

/**
 * The subscriptions by event name.
 */
class HandlerRegistry {
    private val handlers: MutableMap<String, MutableList<Triple>> = LinkedHashMap()

    @Synchronized
    fun subscribe(identifier: String, eventName: String, handler: EventHandler, onlyOnce: Boolean) {
        handlers.getOrPut(eventName) { ArrayList() }.add(Triple(identifier, handler, onlyOnce))
    }

    /**
     * A copy, so handlers can unsubscribe while the list is walked.
     */
    @Synchronized
    fun getHandlers(eventName: String): List<Triple> = handlers[eventName]?.toList() ?: emptyList()

    @Synchronized
    fun removeHandlerByUUID(identifier: String) {
        handlers.values.forEach { list -> list.removeAll { it.id == identifier } }
    }
}
