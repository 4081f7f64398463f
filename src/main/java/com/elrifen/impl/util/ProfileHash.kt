package com.elrifen.impl.util

import java.security.MessageDigest

object ProfileHash {
    /**
     * MD5 of the properties in name order, each with its values sorted, so equal profiles hash
     * alike whatever their order.
     */
    fun getHash(properties: Map<String, Collection<String>>): String {
        val text = properties.toSortedMap().entries.joinToString("\n") { (name, values) ->
            name + "=" + values.sorted().joinToString(",")
        }
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
