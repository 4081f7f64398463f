package com.elrifen

import android.view.View

/**
 * This interface defines the basic structure of an interaction context.
 *
 */
interface InteractionContext {

    val interactionId: String

    val name: String

    val interactionTypeId: String

    val pluginType: String

    /**
     * Each parameter name maps to a list, so one name can carry several values.
     */
    val parameters: Map<String, List<String>>

    fun getConnection(id: String): Connection?

    val view: View?

    val positionIdentifier: String

    val positionName: String

    val dialogueId: String

    val dialogueName: String
}
