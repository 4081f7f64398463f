package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import org.json.JSONObject

/**
 * Base of the rule services: rules are registered per event class name, and the service
 * subscribes to those events under the uuid, the interaction id that the plugins' onDestroy clears.
 */
abstract class EventServiceBase(protected val elriFenClient: ElriFenClient, private val uuid: String) : EventHandler {
    private val rules: MutableMap<String, MutableList<JSONObject>> = LinkedHashMap()

    fun registerEvent(rule: JSONObject, eventClassName: String) {
        rules.getOrPut(eventClassName) { ArrayList() }.add(rule)
    }

    fun getRules(event: Event): List<JSONObject> = rules[event.name]?.toList() ?: emptyList()

    fun subscribeListeners() {
        for (eventName in rules.keys) {
            elriFenClient.eventManager.subscribe(eventName, this, false, uuid)
        }
    }
}
