package com.elrifen.plugin.events

/**
 *  Event with a name and optional context.
 *  @param eventName The name of the event
 *  @param context Either a list of strings to be published as event parameters
 *  or a map of key value pairs to be published as event parameters
 */
class AdvancedEvent: Event{
    var eventName: String
    /**
     * Each constructor fills at most one of these two; the other stays empty, and the name-only
     * constructor leaves both empty.
     */
    var contextList: MutableList<String> = ArrayList()
    var contextMap: Map<String, String> = mapOf()

    constructor(eventName: String) {
        this.eventName = eventName
    }

    constructor(eventName: String, context: List<String>){
        this.eventName = eventName
        // Copied, so later changes to the caller's list do not reach this event.
        contextList = context.toMutableList()
    }

    constructor(eventName: String, context: Map<String, String>){
        this.eventName = eventName
        contextMap = context.toMap()
    }
}
