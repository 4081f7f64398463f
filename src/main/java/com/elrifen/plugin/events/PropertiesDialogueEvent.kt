package com.elrifen.plugin.events

/**
 * The config of a properties dialogue, with its {{property}} tokens replaced.
 */
class PropertiesDialogueEvent(val interactionId: String, val positionName: String, val config: String) : Event() {
    init {
        name = ElriFenEventManager.EventName.PROPERTIES_DIALOGUE.value
    }
}
