package com.elrifen

/**
 * A segment of the current profile, as returned with the interactions.
 */
interface Segment {
    val id: String
    val name: String
}
