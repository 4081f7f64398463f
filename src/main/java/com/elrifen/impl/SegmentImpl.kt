/*
 * A plain value type for Segment; equality and hashing compare id and name.
 */
package com.elrifen.impl

import com.elrifen.Segment

data class SegmentImpl(
    override val id: String,
    override val name: String,
) : Segment
