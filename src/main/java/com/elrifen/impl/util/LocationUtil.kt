/*
 * Checks location permission and picks the newest cached fix among the enabled providers. The
 * outcome comes back as a LocationResult rather than a thrown exception.
 */
package com.elrifen.impl.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

/**
 * Being sealed, a when over Success and Error is exhaustive.
 */
sealed class LocationResult {
    data class Success(val location: Location) : LocationResult()
    data class Error(val reason: String) : LocationResult()
}

object LocationUtil {
    data class LocationLatLong(val latitude: Double, val longitude: Double)

    /**
     * Either fine or coarse permission counts as granted.
     */
    fun hasLocationPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * The newest location that an enabled provider knows.
     */
    suspend fun getCurrentLocation(context: Context): LocationResult {
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // No new fix is requested; only last known locations are compared, and the largest
            // time wins. For example, a GPS fix at time 200 beats a network fix at 150.
            val location = locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            // Yields Error when no provider is enabled or none has a cached fix.
            if (location != null) LocationResult.Success(location) else LocationResult.Error("No location available")
        } catch (e: SecurityException) {
            // Only SecurityException becomes an Error; any other exception reaches the caller.
            LocationResult.Error("Location permission denied: ${e.message}")
        }
    }
}
