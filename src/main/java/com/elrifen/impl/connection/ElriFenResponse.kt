/*
 * Carries parsed server data as string maps, property lists, interactions, connections and
 * segments, each defaulting to empty.
 */
package com.elrifen.impl.connection

import com.elrifen.Connection
import com.elrifen.Segment
import com.elrifen.impl.Interaction

data class ElriFenResponse(
    val singleMap: Map<String, String> = emptyMap(),
    val nestedMap: Map<String, Map<String, String>> = emptyMap(),
    val properties: Map<String, List<String>> = emptyMap(),
    val interactions: List<Interaction> = emptyList(),
    val connections: List<Connection> = emptyList(),
    val segments: List<Segment> = emptyList()
) {

    /**
     * Removes the key from a mutable copy, so nestedMap keeps its "result" entry; if that was the
     * only key, an empty map comes back.
     */
    fun getLabels(): Map<String, Map<String, String>> {
        val copy = nestedMap.toMutableMap()
        copy.remove("result")
        return copy
    }
}
