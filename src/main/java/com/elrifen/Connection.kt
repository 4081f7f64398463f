package com.elrifen

/**
 * A connection returned with the interactions; its parameters map each name to its values.
 */
interface Connection {
    val id: String
    val parameters: Map<String, List<String>>
}
