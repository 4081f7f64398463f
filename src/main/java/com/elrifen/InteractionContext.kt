package com.elrifen

import android.view.View

/**
 * This interface defines the basic structure of an interaction context.
 *
 */
interface InteractionContext {

    fun getInteractionId(): String

    fun getName(): String

    fun getInteractionTypeId(): String

    fun getPluginType(): String

    /**
     * Each parameter name maps to a list, so one name can carry several values.
     */
    fun getParameters(): Map<String, List<String>>

    fun getConnection(id: String): Connection?

    fun getView(): View?

    fun getPositionIdentifier(): String

    fun getPositionName(): String

    fun getDialogueId(): String

    fun getDialogueName(): String
}
