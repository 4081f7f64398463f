package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.util.DAY_MS
import com.elrifen.plugin.util.REFERENCE_DATE
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import kotlin.math.floor

class PreferredHourListener : Plugin {
    private val LOG: Logger = Logger.getInstance("PREFERRED_HOUR")

    // The name of the string property that is passed as a parameter of the plugin
    private val PARAMETER_PROPERTY = "property"

    private val PARAMETER_LOCALE = "locale"

    // The name of the field that stores the property name
    private val TAG_PROFILE_PROPERTY = "profileproperty"

    // The name of the field that stores the blob data
    private val DATA = "data"

    private val TIME = "TIME"

    // The prefix of the property that will be stored for the user
    // This plugin will store a property "_hl_PROPERTY_NAME" with blob data
    private val PROFILE_VALUE_PREFIX = "_hl_"

    // Interface between the plugin and ElriFen
    private lateinit var elriFenClient: ElriFenClient

    // Contains some context information relevant for the plugin
    private lateinit var context: InteractionContext

    override fun getPreloadProperties(): List<String> {
        // This plugin does not preload any properties
        return emptyList()
    }

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext
    }

    override fun onLoad() {
        // Only the first value of each parameter is used
        val property = getParameterValue(PARAMETER_PROPERTY)
        val locale = getParameterValue(PARAMETER_LOCALE)

        try {
            // The parameter has a JSON array value; its first element
            // holds the property name in the field "profileproperty". A missing one is invalid json.
            val jsonObject = (JSONArray(property ?: "").get(0) as JSONObject)

            // Get the property name from the JSON
            val propertyValue = jsonObject.getString(TAG_PROFILE_PROPERTY)

            // Compute the number of whole days since a fixed reference date
            val referenceDate = Calendar.getInstance()
            referenceDate.timeInMillis = REFERENCE_DATE

            // Long division by DAY_MS (ms per day) already truncates to whole days, so 2.5 days of
            // difference gives 2.
            val days = floor(((Calendar.getInstance().time.time - referenceDate.time.time) / DAY_MS).toDouble()).toInt()

            val cal = Calendar.getInstance()
            val currentTime = Date(cal.getTimeInMillis())

            // getHours() returns the hour 0-23 in the device's local time zone, so the stored
            // frame depends on that zone.
            val frameStr = getTimeFrame(currentTime.getHours(), locale)

            // Create an event in the following format
            // {TIME: <timestamp>, DATA: [{p: 1, d: <days>, n: <time frame>}]}
            val objectToStore = JSONObject()
            // For this plugin, we store only the last event
            var arr = JSONArray()
            var currentObj = JSONObject()
            currentObj.put("p", 1)
            currentObj.put("d", days)
            currentObj.put("n", frameStr)
            arr.put(currentObj)
            // TIME is the epoch milliseconds of the same instant whose hour produced the frame.
            objectToStore.put(TIME, currentTime.getTime())
            objectToStore.put(DATA, arr)

            // Store the value on the profile
            // with the property name of PROFILE_VALUE_PREFIX<PROPERTY>
            elriFenClient.profile.addValue(PROFILE_VALUE_PREFIX + propertyValue, objectToStore.toString())
        } catch (e: JSONException) {
            // Catch exception but take the reasonable action and do not interrupt the plugin flow.
            LOG.error("Invalid json for: $PARAMETER_PROPERTY", e)
        }
    }

    override fun onDestroy() {
        // This plugin does not have to do anything special
    }


    /**
     * Return the parameter value for a certain parameter name
     *
     * @param id of the parameter
     * @return the first value found for the parameter or null if no value is found
     */
    private fun getParameterValue(id: String): String? {
        val parameterValues = this.context.parameters.get(id)

        return if (parameterValues != null && !parameterValues.isEmpty()) {
            // Only the first entry is returned; null when the parameter is absent or its list is
            // empty.
            parameterValues[0]
        } else {
            null
        }
    }

    private fun getTimeFrame(n: Int, locale: String?): String {
        // The frame spans one hour, e.g. hour 14 gives "2 PM - 3 PM" for en-us and "14:00 - 15:00"
        // otherwise; hour 23 gives "23:00 - 24:00" in the default format.
        return getHour(n, locale) + " - " + getHour(n + 1, locale)
    }

    private fun getHour(hour: Int, locale: String?): String {
        // The match is case-sensitive, so "en-US" or a null locale falls through to the 24-hour
        // format.
        if ("en-us".equals(locale)) {
            val pm = hour % 24 >= 12
            // hour % 12 maps 0, 12 and 24 to 0, so midnight shows as 12 AM and noon as 12 PM.
            val hr: Int = when (val h = hour % 12) {
                0    ->  12
                else ->  h
            }
            return "$hr ${if (pm) "PM" else "AM"}"
        }
        // Only hours below 10 get a leading zero, e.g. 9 becomes "09:00".
        return (if (hour < 10) "0$hour" else "$hour") + ":00"
    }
}
