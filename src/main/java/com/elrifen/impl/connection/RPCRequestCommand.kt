/*
 * Builds one RPC command and serializes it with Gson as a map holding the method name, a unique id
 * and the parameters.
 */
package com.elrifen.impl.connection

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

class RPCRequestCommand @JvmOverloads constructor(
    private val methodName: String,
    private val parameters: Map<String, Any?>? = HashMap(),
    private val nestedParameters: Map<String, Any?>? = null
) {
    private val GSON: Gson = GsonBuilder().create()
    val id: String = REQUEST_IDS.incrementAndGet().toString()

    fun toJson(): String {
        val commandDataMap = mapOf(
            "method" to methodName,
            "id" to id,
            "params" to (nestedParameters ?: parameters)
        )
        return GSON.toJson(commandDataMap)
    }

    companion object {
        /**
         * The counter starts at the current time in milliseconds, and each new command takes the
         * next value, shared across all instances and threads.
         */
        private val REQUEST_IDS = AtomicLong(Date().time)
    }
}
