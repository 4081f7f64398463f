/*
 * An event that carries a selector string and a list of string values.
 */
package com.elrifen.plugin.events

class UpdateValuesEvent(val selector: String, val values: List<String>) : Event()
