package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenException
import com.elrifen.impl.ElriFenResponseParser
import com.elrifen.impl.configuration.Logger
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * The RPCConnector receives and executes the RPC commands and sends the result to ElriFenResponseParser. The returned response are encapsulated in a Responses object.
 *
 * The RPCConnector can be connected to the simulator, and then all requests send have the needed information for it.
 *
 */
class RPCConnector {
    private val LOG: Logger = Logger.getInstance("BC_RPC_CONNECTOR")
    private var userName: String? = null
    private var mobileSessionId: String? = null

    /**
     * Adds the necessary data to make the connection to the ElriFen Simulator. Will only be added to the parameters if connection to the simulator is wanted.
     * @param parameters, Map<String, String>
     */
    private fun addSimulatorData(parameters: MutableMap<String, String>) {
        // Both values must be non-null and non-empty. If either fails, neither parameter is added.
        if (userName.isNullOrEmpty()) {
            return  //not added to the request
        }
        if (mobileSessionId.isNullOrEmpty()) {
            return  //not added to the request
        }
        LOG.info("Add simulator data to request. Username:$userName. Mobile sessionId:$mobileSessionId")
        parameters["username"] = userName!!
        parameters["mobileSessionId"] = mobileSessionId!!
    }


    /**
     * Performs the request on the server.
     *
     * getData() will change the overruleReferrer parameter to be == an app_id (e.g. app://com.package.myapp_123
     *
     * Returns the JSON object as a string
     *
     * @param appID, String representation of the app id
     * @param hostName, String representation of the host name
     * @param zoneId, String representation of the zone id
     * @param postData, String representation of the postData
     * @param requestParameters, Map representation of the requestParameters
     * @param domainGroup, String representation of the domainGroup
     * @param screenName, String representation of the screenName, can be null
     */
    @Throws(ElriFenException::class)
    private fun getData(
            appID: String,
            hostName: String,
            zoneId: String?,
            postData: String,
            requestParameters: MutableMap<String, String>,
            domainGroup: String,
            screenName: String?
    ): String {
        // A null or empty zoneId leaves off the trailing segment, e.g.
        // "<host>/DG/<group>/rest/rpc/json".
        val zone = if (zoneId != null && !zoneId.isEmpty()) "/$zoneId" else ""
        val url = "$hostName/DG/$domainGroup/rest/rpc/json$zone"
        // This writes into the caller's map and overwrites any earlier "overruleReferrer" entry.
        requestParameters["overruleReferrer"] = appID

        var json: String
        try {
            val urlObj = URL(url)
            val headers = hashMapOf<String, String>("referer" to "app://$appID${if (screenName != null) "/$screenName" else ""}")

            val cookies = CookieStorageManager.getAllCookies()
            // Cookies are joined with ";" and no space, e.g. "k1=v1;k2=v2". An empty store gives
            // an empty Cookie header.
            val cookieHeader = cookies.entries.joinToString(";") { "${it.key}=${it.value}" }
            headers["Cookie"] = cookieHeader

            json = HttpURLConnectionClient.execute(
                    HttpURLConnectionClient.HttpURLConnectionRequest(
                            method = "POST",
                            url = urlObj,
                            headers = headers,
                            postData = postData,
                            requestParameters = requestParameters
                    ),
                    domainGroup,
                    hostName
            )
        } catch (e: IOException) {
            // Both failure types are rethrown as ElriFenException, so callers deal with a single
            // type.
            throw ElriFenException("Unable to retrieve data for URL: " + url + ", exception: " + e)
        } catch (e: IllegalArgumentException) {
            throw ElriFenException("Unable to use Android's CookieManager " + e.message)
        }

        // Strips the wrapper, e.g. "bc_json({...})" becomes "{...}". This assumes the last
        // character is the closing parenthesis.
        if (json.startsWith("bc_json(")) {
            json = json.substring("bc_json(".length)
            json = json.substring(0, json.length - 1)
        }
        return json
    }


    /**
     * Add timestamp of receiving to the parameters of the request.
     * @param parameters, Map<String, String>
     */
    private fun addTime(parameters: MutableMap<String, String>) {
        val calendar = Calendar.getInstance()
        // The offset at this moment, daylight saving included, is in milliseconds. It is turned
        // into minutes here, e.g. 19800000 ms gives 330.
        val offset = calendar.timeZone.getOffset(calendar.timeInMillis) / (60 * 1000)
        val sign = if (offset >= 0) "+" else "-"
        val hoursMinutes: (Int) -> String = { value ->
            val t = abs(value)
            (if (t < 10) "0" else "") + t
        }
        // Locale.ROOT keeps the digits independent of the device locale. An offset of 330 gives
        // "+05:30". An offset of -210 gives -3 and -30, which abs turns into "-03:30".
        val time: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(calendar.time) +
                sign + hoursMinutes(offset / 60) +
                ":" +
                hoursMinutes(offset % 60)
        LOG.info("Add time data to request. Time: $time")
        parameters["time"] = time
    }


    /**
     * @return true if the RPCConnector is connected to a simulator
     */
    val isConnectedToSimulator: Boolean
        // Both fields start null and are only ever set together, so checking both for non-null is
        // enough here.
        get() = userName != null && mobileSessionId != null


    /**
     * If the username and mobileSessionId is set, there will be an update in the connection to the simulator, if needed.
     * @param simulatorUserName, String
     * @param simulatorMobileSessionId, String
     * @return true if the connection to the simulator has been updated
     */
    fun setSimulatorData(simulatorUserName: String?, simulatorMobileSessionId: String?): Boolean {
        // A null argument leaves the current simulator data as it is.
        if (simulatorUserName == null || simulatorMobileSessionId == null) {
            return false
        }
        // Returns true only when a value actually changes. Setting the same pair again returns
        // false.
        val connectionDataChanged = simulatorUserName != this.userName || simulatorMobileSessionId != this.mobileSessionId
        if (!connectionDataChanged) {
            return false
        }
        this.userName = simulatorUserName
        this.mobileSessionId = simulatorMobileSessionId
        return true
    }


    /**
     * Executes the RPC commands to the server at domain group.
     *
     * @param appID, String
     * @param hostName, String
     * @param zoneId, String
     * @param commands, List<RPCRequestCommand>
     * @param domainGroup, String
     * @param screenName, String?
     * @return [Responses]
     */
    @Throws(ElriFenException::class)
    fun execute(
            appID: String,
            hostName: String,
            zoneId: String?,
            commands: List<RPCRequestCommand>,
            domainGroup: String,
            screenName: String?
    ): Responses {
        val requestBuilder = RPCRequestBuilder(commands)
        val postData = requestBuilder.requests
        val map = HashMap<String, String>()
        // Simulator data and time go into the same map that getData then extends with
        // overruleReferrer. All of them are sent as query parameters.
        addSimulatorData(map)
        addTime(map)
        val data = getData(appID, hostName, zoneId, postData, map, domainGroup, screenName)
        val responses = ElriFenResponseParser.getResponses(data)
        return Responses(responses)
    }

    /**
     * The encapsulated returned responses from calling [execute]
     * @property responses List of ElriFenResponse
     */
    inner class Responses(private val responses: List<ElriFenResponse>) {

        /**
         * @param id, String representation of the id
         * @return [ElriFenResponse]
         */
        fun getById(id: String): ElriFenResponse? {
            // Gives the first response with a matching id, or null if there is none. Later
            // duplicates are never returned.
            return responses.firstOrNull { it.singleMap["id"] == id }
        }
    }
}
