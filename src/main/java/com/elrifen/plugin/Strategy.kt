/*
 * Strategies keyed by lowercase labels; valueOfLabel returns null for unknown labels.
 */
package com.elrifen.plugin

enum class Strategy(val label: String) {
    ADD("add"), SET("set"), SET_IF_EMPTY("set_if_empty");

    companion object {
        fun valueOfLabel(label: String) = values().find { it.label == label }
    }
}
