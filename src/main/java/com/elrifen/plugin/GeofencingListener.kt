/*
 * Finds a latitude and longitude for the device and sends them, together with profile and
 * interaction identifiers, to the client's interaction-events request, then publishes each
 * returned event. The work runs in one coroutine on the client's scope, so the location lookup
 * finishes before the events request starts. A precise device location is used when a context and
 * location permission are present. Otherwise the coordinates come from the preloaded profile
 * property, or are 0.0, 0.0. init must run first because both lateinit fields are read later.
 */
package com.elrifen.plugin

import android.annotation.SuppressLint
import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.util.LocationResult
import com.elrifen.impl.util.LocationUtil
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.Event
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch

class GeofencingListener : Plugin {
    private val LOG = Logger.getInstance("GEOFENCING")
    private val GEO_LATLONG_PROPERTY = "mr_geo_latlong"
    private val DEVICETYPE_PROPERTY = "devicetype"

    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext
        ElriFenEventManager.getInstance(client)
    }

    override fun onLoad() {
        // The client is cast to ElriFenClientImpl to reach its coroutine scope.
        val scope = (elriFenClient as ElriFenClientImpl).scope
        scope.launch {
            val latLong = getLatLong()
            getEvents(latLong)
        }
    }

    override fun onDestroy() {
    }

    override fun getPreloadProperties(): List<String> {
        // These properties are requested in advance so parseLatLongFromProfile can read the stored
        // coordinates.
        return listOf(GEO_LATLONG_PROPERTY, DEVICETYPE_PROPERTY)
    }

    /**
     * The lint warning is suppressed because hasLocationPermission is checked before
     * getCurrentLocation is called.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun getLatLong(): LocationUtil.LocationLatLong {
        val context = elriFenClient.context
        if(context == null) {
            LOG.warn("Context is null and precise location cannot be retrieved. Falling back to IP based location.")
            return parseLatLongFromProfile()
        }
        if(!LocationUtil.hasLocationPermission(context)) {
            LOG.warn("Location permission not granted. Falling back to IP based location.")
            return parseLatLongFromProfile()
        }
        val result = LocationUtil.getCurrentLocation(context)
        return when (result) {
            is LocationResult.Success -> {
                val location = result.location
                LocationUtil.LocationLatLong(
                    location.latitude,
                    location.longitude
                )
            }
            is LocationResult.Error -> {
                LOG.error("Error getting precise location: ${result.reason}")
                LOG.warn("Falling back to IP based location.")
                parseLatLongFromProfile()
            }
        }
    }

    internal suspend fun getEvents(latLong: LocationUtil.LocationLatLong) {
        val queryParams = getQueryStringParametersForGeofencing(latLong)
        val eventsJson = (elriFenClient as ElriFenClientImpl).getInteractionEvents(queryParams)

        LOG.info("Retrieved geofencing events: $eventsJson")

        // The anonymous TypeToken subclass keeps the generic List<Event> type at runtime, so Gson
        // builds Event elements instead of plain maps.
        val listType = object : TypeToken<List<Event>>() {}.type

        // A parse failure is logged and no events are published. The catch also covers exceptions
        // thrown by publish, which stops the remaining events.
        try {
            val events: List<Event> = Gson().fromJson(eventsJson, listType)

            events.forEach { event ->
                elriFenClient.eventManager.publish(event)
            }
        } catch(e: Exception) {
            LOG.error("Failed to parse Geofencing events JSON: ${e.message}")
        }
    }

    internal fun getQueryStringParametersForGeofencing(latLong: LocationUtil.LocationLatLong): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            // A profile without an id sends an empty string.
            val profileId: String = elriFenClient.profile.id ?: ""
            put("profileId", profileId)
            put("itemId", context.interactionId)
            put("interactionTypeId", context.interactionTypeId)
            put("latitude", latLong.latitude)
            put("longitude", latLong.longitude)
        }
    }

    /**
     * Expects exactly two comma-separated numbers. For example, "52.5,13.4" gives (52.5, 13.4). A
     * missing or empty value, three parts, or a non-numeric part all fall through to (0.0, 0.0).
     */
    internal fun parseLatLongFromProfile(): LocationUtil.LocationLatLong {
        val profileGeoLatLongStr = elriFenClient.profile.getValue(GEO_LATLONG_PROPERTY)

        if (!profileGeoLatLongStr.isNullOrEmpty()) {
            val parts = profileGeoLatLongStr.split(",")
            if (parts.size == 2) {
                val lat = parts[0].toDoubleOrNull()
                val long = parts[1].toDoubleOrNull()
                if (lat != null && long != null) {
                    return LocationUtil.LocationLatLong(lat, long)
                }
            }
        }
        return LocationUtil.LocationLatLong(0.0, 0.0)
    }
}
