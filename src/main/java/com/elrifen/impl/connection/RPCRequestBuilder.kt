/*
 * Joins the commands' JSON forms with commas inside brackets to make one array string.
 */
package com.elrifen.impl.connection

class RPCRequestBuilder(private val requestCommands: List<RPCRequestCommand> = ArrayList()) {

    val requests: String
        get() = "[${requestCommands.joinToString(separator = ",") { it.toJson() }}]"
}
