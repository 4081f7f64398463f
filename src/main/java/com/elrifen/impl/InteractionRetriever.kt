/*
 * Callback that receives either the loaded plugins or an error message.
 */
package com.elrifen.impl

import com.elrifen.Plugin

interface InteractionRetriever {

    fun onInteractionRetrieveSuccess(interactions: List<Plugin>)

    fun onInteractionRetrieveError(message: String)
}
