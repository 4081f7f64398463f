package com.elrifen.impl.connection

/**
 * A REST command that is constructed by [RESTConnectorCommands].
 *
 * @property method the HTTP method to be used, e.g. "GET" or "POST".
 * @property queryParameters Parameters/arguments encoded into the URL as key-value pairs.
 * @property postBody Parameters/arguments encoded into the body of the HTTP request.
 * @property path The relative path, e.g. "recommendations".
 * @property subPath optional subPath, e.g. "stats" or "events".
 */
data class RESTRequestCommand @JvmOverloads constructor(
        internal val method: String,
        internal val queryParameters: Map<String, String>,
        internal val postBody: String = "",
        internal val path: String,
        internal val subPath: String = ""
)
