package com.elrifen.impl.connection

import com.elrifen.ElriFenClient
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.profile.ProfileIdManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * A single shared object, so the backoff state and user agent apply to every request made through
 * it.
 */
object HttpURLConnectionClient {
    private val LOG = Logger.getInstance("BC_CONNECTION")
    private val USER_AGENT: String
    private const val READ_TIMEOUT = 10000
    private const val CONNECTION_TIMEOUT = 5000
    private const val DEFAULT_BUFFER_SIZE = 1024
    private const val SERVER_ERROR_STATUS = 500
    // Backoff state after server errors
    internal val requestBackoffPolicy = RequestBackoffPolicy()

    init {
        // Set the user agent
        var agent = "ElriFen Android SDK ${ElriFenClient.VERSION}"
        // The user agent is fixed once when this object is first used; later changes to the device
        // type or platform fields are not picked up.
        if (ElriFenClient.DEVICE == ElriFenClient.Companion.DeviceType.MOBILE) {
            if (ElriFenClient.PLATFORM_NAME.isNotEmpty()) {
                agent = ElriFenClient.PLATFORM_NAME + " " + ElriFenClient.PLATFORM_VERSION + " " + agent
            }
            USER_AGENT = agent
        } else if (ElriFenClient.DEVICE == ElriFenClient.Companion.DeviceType.FIRE_TV) {
            USER_AGENT = "FireTV $agent"
        } else {
            USER_AGENT = "AndroidTV $agent"
        }
    }

    // Default values for the request parameters
    data class HttpURLConnectionRequest(
        val method: String,
        val url: URL,
        val headers: Map<String, String>,
        val postData: String,
        var requestParameters: Map<String, String> = HashMap()
    )

    // Prepares the HttpURLConnection, but it does not connect yet.
    @Throws(IOException::class)
    private fun getConnection(request: HttpURLConnectionRequest): HttpURLConnection {
        // Add the request parameters
        LOG.info("Adding request parameters:" + request.requestParameters)
        val connection = URL(request.url.toString() + addRequestParameters(request.requestParameters)).openConnection() as HttpURLConnection

        // Set some default values and then the user's values
        connection.readTimeout = READ_TIMEOUT
        connection.connectTimeout = CONNECTION_TIMEOUT
        connection.requestMethod = request.method
        connection.setRequestProperty("User-Agent", USER_AGENT)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Connection", "close")
        /**
         * Redirects are handled by hand in execute so the Cookie header can be dropped when the
         * target is on another origin.
         */
        connection.instanceFollowRedirects = false
        connection.doInput = true
        // Set the proper headers and data, if exist
        if (request.postData.isNotEmpty()) {
            // Must be set before addPostData asks for the output stream, and only when there is a
            // body to write.
            connection.doOutput = true
        }
        LOG.info("Adding headers:" + request.headers)
        addHeaders(connection, request.headers)
        LOG.info("Adding post data:" + request.postData)
        /**
         * Opening the output stream connects, so for a non-empty body the request is already under
         * way when this returns.
         */
        addPostData(connection, request.postData)
        return connection
    }

    // Adds the post data to the request
    @Throws(IOException::class)
    private fun addPostData(urlConnection: HttpURLConnection, postData: String) {
        if (postData.isEmpty()) {
            return
        }
        // The fixed length counts UTF-8 bytes, so the writer below has to encode the same way or
        // the sent length will not match.
        val postDataBytes = postData.toByteArray()

        // The post data is sent with a fixed content length
        urlConnection.setFixedLengthStreamingMode(postDataBytes.size)

        // Try the best to close the write resources
        urlConnection.outputStream.use { outputStream ->
            OutputStreamWriter(outputStream).use { writer ->
                writer.write(postData)
            }
        }
    }

    // Adds request parameters to the url connection
    private fun addRequestParameters(requestParameters: Map<String, String>): String {
        return if (requestParameters.isEmpty()) {
            ""
        } else mapToQueryString(requestParameters)
    }

    // Adds headers to the url connection
    private fun addHeaders(urlConnection: HttpURLConnection, headers: Map<String, String>) {
        /* Add the headers, if existing: */
        if (headers.isNotEmpty()) {
            for ((key, value) in headers) {
                urlConnection.setRequestProperty(key, value)
            }
        }
    }

    // Checks whether both URLs share the same protocol and host
    private fun isSameOrigin(original: URL, target: URL): Boolean {
        // The port is not compared, so two URLs that differ only in port count as the same origin.
        return original.protocol.equals(target.protocol, ignoreCase = true) &&
            original.host.equals(target.host, ignoreCase = true)
    }

    // Converts a Map<String, String> to a query string of the form ?a=1&b=2
    private fun mapToQueryString(map: Map<String, String>): String {
        if (map.isEmpty()) {
            return ""
        }
        // Keys are inserted as they are. Values are form-encoded, so {a="x y", b="1"} becomes
        // "?a=x+y&b=1".
        return map.entries.joinToString(
            prefix = "?", separator = "&",
            transform = { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        )
    }

    @Throws(IOException::class)
    fun getContent(urlConnection: HttpURLConnection): String {
        // The bytes are decoded as UTF-8, and the stream is closed once read.
        return urlConnection.inputStream.use { inputStream ->
            ByteArrayOutputStream().use { buffer ->
                inputStream.copyTo(buffer, DEFAULT_BUFFER_SIZE)
                String(buffer.toByteArray())
            }
        }
    }

    /**
     * Executes the given request:
     *
     * Returns the content.
     *
     * Throws an IOException in case of connection failures.
     */
    @Throws(IOException::class, NotSupportedAPIException::class)
    fun execute(request: HttpURLConnectionRequest, domainGroup: String, hostName: String): String {
        // Suppress the request while backing off after server errors
        if (requestBackoffPolicy.isBackingOff()) {
            // Fails before any connection is opened, so nothing reaches the server while backing
            // off.
            throw IOException(
                "Request to ElriFen suppressed, backing off after server errors. " +
                    "Retry in ${requestBackoffPolicy.remainingBackoffMs()}ms"
            )
        }

        // The connection in use; replaced by the redirect connection when a redirect is followed
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = getConnection(request)
            // Get the response code
            var statusCode = urlConnection.responseCode

            // Any status of 500 or above starts or extends the backoff, honouring Retry-After, and
            // the response body is never read.
            if (statusCode >= SERVER_ERROR_STATUS) {
                // Server error; start backing off and log it.
                requestBackoffPolicy.registerServerError(RequestBackoffPolicy.parseRetryAfter(urlConnection.getHeaderField("Retry-After")))
                LOG.warn("Server returned status code $statusCode, backing off for ${requestBackoffPolicy.remainingBackoffMs()}ms")
                throw IOException("Server unavailable, status code: $statusCode")
            }

            // Getting status code != 200 should trigger redirect, seeking location
            if (statusCode != HttpURLConnection.HTTP_OK) {
                var redirectUrl: String? = null
                when (statusCode) {
                    HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER ->
                        // Redirect to the given URL:
                        redirectUrl = urlConnection.getHeaderField("Location")
                    HttpURLConnection.HTTP_MULT_CHOICE -> {
                        // Redirect to the URL given in the JSON response, if it can be parsed
                        val redirectContent = getContent(urlConnection)
                        // Any failure, such as a body that is not JSON or has no "location" key,
                        // leaves redirectUrl null.
                        redirectUrl = try {
                            JSONObject(redirectContent).getString("location")
                        } catch (e: Throwable) {
                            null
                        }
                    }
                }

                // Follow the redirected connection
                if (redirectUrl != null) {
                    val redirectTarget = URL(request.url, redirectUrl)
                    // Cookies are only sent along when the redirect stays on the same protocol and host
                    val redirectHeaders = if (isSameOrigin(request.url, redirectTarget)) {
                        request.headers
                    } else {
                        // Matched case-insensitively, so "cookie" is removed too.
                        request.headers.filterKeys { !it.equals("Cookie", ignoreCase = true) }
                    }
                    // The method, body and query parameters carry over unchanged. The first
                    // connection is closed here, and the finally block disconnects the new one.
                    urlConnection.disconnect()
                    urlConnection = getConnection(
                        HttpURLConnectionRequest(request.method, redirectTarget, redirectHeaders, request.postData, request.requestParameters)
                    )
                    LOG.info("Redirect to URL : $redirectUrl")
                    // Only one redirect is followed. A server error there backs off like one at the
                    // first URL, and another redirect or error fails with the target's status.
                    statusCode = urlConnection.responseCode
                    if (statusCode >= SERVER_ERROR_STATUS) {
                        requestBackoffPolicy.registerServerError(RequestBackoffPolicy.parseRetryAfter(urlConnection.getHeaderField("Retry-After")))
                    }
                    if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                        throw IOException("Redirect target answered with status code: $statusCode")
                    }
                } else {
                    // Server response is invalid
                    LOG.error("Server response is invalid, with status code: $statusCode")
                }
            }

            // Verify the API version
            val apiVersionNotSupported = urlConnection.getHeaderField("API")
            // Only the exact value "NOT_SUPPORTED" aborts the request. This check runs before the
            // body is read.
            if (apiVersionNotSupported != null && "NOT_SUPPORTED" == apiVersionNotSupported) {
                LOG.forceError("Detected deprecated API version")
                // Throw an exception and inform the user
                throw NotSupportedAPIException("Status code: $statusCode. API header: $apiVersionNotSupported")
            }

            // Get the content of the response
            val content: String = try {
                // The new exception carries the status code in its message.
                getContent(urlConnection)
            } catch (e: IOException) {
                /* Add status code to exception. */
                throw IOException("Status code: $statusCode. Error: $e", e.cause)
            }

            // Check all response headers for the profile cookie
            for ((key, value) in urlConnection.headerFields!!) {
                if (key != null && key == "Set-Cookie") {
                    ProfileIdManager.handleAllCookies(value!!, hostName, domainGroup)
                }
            }

            LOG.info("Response-content:$content")
            // The backoff resets only after a full response has been read.
            requestBackoffPolicy.registerSuccess()
            return content
        } finally {
            /* Disconnect after using the resource: */
            urlConnection?.disconnect()
        }
    }
}
