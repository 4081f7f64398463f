package com.elrifen.plugin.events

/**
 * The recommendations that the server gave for a store, as its JSON text.
 */
class RecommendationsDialogueEvent(
    val interactionId: String,
    val positionName: String,
    val storeId: String,
    val result: String?
) : Event() {
    init {
        name = ElriFenEventManager.EventName.RECOMMENDATIONS_DIALOGUE.value
    }
}
