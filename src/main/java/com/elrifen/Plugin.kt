package com.elrifen

/**
 * This interface defines the basic structure of a plugin.
 *
 */
interface Plugin {

    /**
     * Initializes the plugin with the instance of the {@link ElriFenClient} and the {@link InteractionContext}.
     */
    fun init(client: ElriFenClient, interactionContext: InteractionContext)

    /**
     * Called when the plugin is loaded.
     *
     */
    fun onLoad()

    /**
     * Called when the plugin is destroyed.
     *
     */
    fun onDestroy()

    /**
     * Gets the list of profile properties to be preloaded by ElriFen.
     */
    fun getPreloadProperties(): List<String>
}
