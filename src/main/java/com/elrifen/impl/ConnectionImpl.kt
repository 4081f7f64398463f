/*
 * Implements Connection as a data class, giving value equality on id and parameters.
 */
package com.elrifen.impl

import com.elrifen.Connection

data class ConnectionImpl(
    override val id: String,
    override val parameters: Map<String, List<String>>,
) : Connection
