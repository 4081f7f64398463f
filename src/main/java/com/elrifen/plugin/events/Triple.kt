package com.elrifen.plugin.events

/**
 * One subscription: the subscriber's identifier, its handler, and whether it ends after one call.
 */
data class Triple(val id: String, val handler: EventHandler, val onlyOnce: Boolean)
