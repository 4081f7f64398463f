package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenException
import com.elrifen.impl.configuration.Logger
import java.io.IOException
import java.net.URL

/**
 * Sends requests to ElriFen's REST servers.
 *
 */
class RESTConnector {
    private val LOG = Logger.getInstance("BC_REST_CONNECTOR")

    /**
     * Sends the data, and returns the response
     *
     * @param method                   the method
     * @param hostName                 the host name
     * @param path                     the path
     * @param subPath                  the subPath
     * @param zoneId                   the zone id
     * @param postBody                 the post body
     * @param requestParameters        the request parameters
     * @return the response
     * @throws ElriFenException in case of any error.
     */
    @Throws(ElriFenException::class)
    private fun getData(method: String, hostName: String, path: String, subPath: String, zoneId: String?, postBody: String, requestParameters: Map<String, String>): String {
        val zoneIdPathSegment = if (zoneId != null && !zoneId.isEmpty()) "/" + zoneId else ""
        val subPathSegment = if (!subPath.isEmpty()) "/" + subPath else ""
        // hostName has to include the scheme. Without it, URL throws MalformedURLException, which
        // is caught below as an IOException.
        val url = hostName + "/rest/v2/" + path + zoneIdPathSegment + subPathSegment

        try {
            /* Create the URL for the request. */
            val requestUrl = URL(url)
            /* Setup Cookie Storage */
            val headers = HashMap<String, String>()
            // Cookies are joined with ";" and no space. A Cookie header is always set, even when
            // no cookies are stored.
            headers["Cookie"] = CookieStorageManager.getAllCookies().entries.joinToString(";") { "${it.key}=${it.value}" }
            /*Execute the HTTP request.*/
           val httpConnectionRequest = HttpURLConnectionClient.HttpURLConnectionRequest(
                method,
                requestUrl,
                headers,
                postBody,
                requestParameters
            )
            return HttpURLConnectionClient.execute(httpConnectionRequest, "", hostName)
        } catch (e: IOException) {
            // This also covers requests suppressed by backoff and 5xx responses.
            // NotSupportedAPIException is not an IOException, so it passes through unwrapped.
            throw ElriFenException("Unable to retrieve data for URL: $url, exception: $e")
        } catch (e: IllegalArgumentException) {
            throw ElriFenException("Unable to use Android's CookieManager " + e.message)
        }
    }

    /**
     * Executes a request to the REST server.
     *
     * @param hostName     the host name
     * @param zoneId       the zone id
     * @param command      the REST request command
     * @return the response
     */
    @Throws(ElriFenException::class)
    fun execute(hostName: String, zoneId: String?, command: RESTRequestCommand): String {
        val response = getData(command.method, hostName, command.path, command.subPath, zoneId, command.postBody, command.queryParameters)
        LOG.info("Response from REST endpoint: $response")
        return response
    }
}
