/*
 * The single callback through which a subscriber receives each published event.
 */
package com.elrifen.plugin.events

interface EventHandler {
    fun handleEvent(event: Event)
}
