/*
 * An event that carries a content string and an optional selector string.
 */
package com.elrifen.plugin.events

class UpdateContentEvent(val content: String, val selector: String?) : Event()
