/*
 * Holds a click's selector and an optional context list, which defaults to empty and is copied
 * from the list given.
 */
package com.elrifen.plugin.events

import java.util.ArrayList

open class ClickEvent : Event {
    var selector: String
    var contextList: List<String> = ArrayList()

    constructor(selector: String) : super() {
        this.selector = selector
    }

    constructor(selector: String, context: List<String>) : super() {
        this.selector = selector
        this.contextList = context.toMutableList()
    }
}
