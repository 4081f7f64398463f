package com.elrifen.impl.util

object ArrayUtil {
    fun isArray(value: Any?): Boolean = value is Collection<*> || value is Array<*>

    /**
     * The property names of a map, or null for anything else.
     */
    fun getPropertiesFromObject(value: Any?): List<String>? =
        (value as? Map<*, *>)?.keys?.map { it.toString() }

    /**
     * Collections and arrays become lists, null an empty list, any other value a list of one.
     */
    fun ensureArray(value: Any?): List<Any?> = when (value) {
        null -> emptyList()
        is Collection<*> -> value.toList()
        is Array<*> -> value.toList()
        else -> listOf(value)
    }
}
