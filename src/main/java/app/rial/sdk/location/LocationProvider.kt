/*
 * Returns a last known location without requesting a new fix. A GPS fix less than one minute old
 * is preferred; otherwise the network provider's last fix is returned, whatever its age. Only
 * fine-location permission is checked; without it, or on a SecurityException, the result is null.
 * The continuation is resumed inside its own block, so the call does not wait for updates.
 */
package app.rial.sdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class LocationProvider(private val context: Context) {
    
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    
    suspend fun getCurrentLocation(): Location? {
        if (!hasLocationPermission()) {
            return null
        }
        
        return suspendCancellableCoroutine { continuation ->
            try {
                val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                
                if (gpsLocation != null && isLocationRecent(gpsLocation)) {
                    continuation.resume(gpsLocation)
                } else {
                    val networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    // This can be null when the network provider has no cached fix.
                    continuation.resume(networkLocation)
                }
            } catch (e: SecurityException) {
                continuation.resume(null)
            }
        }
    }
    
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    private fun isLocationRecent(location: Location): Boolean {
        // Location is considered recent if it's less than 1 minute old
        return System.currentTimeMillis() - location.time < 60_000
    }
}
