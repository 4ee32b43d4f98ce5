/*
 * Adapts the Google Play services fused location provider to ApiLocationClient<LocationResult>.
 * requestLocationUpdates stores the caller's callback in one mutable field and registers a single
 * lazily built LocationCallback. That callback forwards results and availability changes to
 * whatever callback is stored at delivery time. removeLocationUpdates clears the field and
 * unregisters the callback. Last-location reads block on the provider's task, either on the
 * calling thread or inside doAsync with the result passed through uiThread. Settings become a
 * LocationRequest through private extension functions, and every wrapped location is tagged "gms".
 */
package com.zalrobex.utils.location.repository.datasource

import android.content.Context

import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationCallback
import com.zalrobex.utils.location.domain.model.WeplanLocationResultReadable
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings.LocationPriority
import com.zalrobex.utils.location.repository.WrappedLocation
import com.zalrobex.utils.logger.Logger
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks

internal class GoogleApiLocationClient(context: Context) : ApiLocationClient<LocationResult> {

    private val client: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Only one callback is held, and the same clientLocationCallback is registered each time. A
     * second requestLocationUpdates call therefore replaces the first caller's callback.
     */
    private var callback: ApiLocationCallback<LocationResult>? = null
    
    override fun requestLocationUpdates(
            weplanLocationSettings: WeplanLocationSettings,
            locationCallBack: ApiLocationCallback<LocationResult>
    ) {
        weplanLocationSettings.toJsonString().let {
            Logger.info("Request Location Updates -> $it")
        }

        callback = locationCallBack

        client.requestLocationUpdates(
                weplanLocationSettings.toLocationRequest(),
                clientLocationCallback,
                null
        )
    }

    
    /**
     * The argument is not used: whichever callback is stored is cleared, and the shared internal
     * callback is unregistered.
     */
    override fun removeLocationUpdates(locationCallback: ApiLocationCallback<LocationResult>) {
        callback = null
        client.removeLocationUpdates(clientLocationCallback)
    }
    
    /**
     * Reads the availability task without waiting for it. If the task has not already completed
     * successfully, the answer is false.
     */
    override fun isLocationAvailable(): Boolean = client
            .locationAvailability
            .takeIf { it.isSuccessful }?.result
            ?.isLocationAvailable ?: false

    /**
     * Tasks.await blocks the calling thread until the last-location task finishes, and rethrows
     * its failure. The result is null when the provider has no last location.
     */
    override fun getLastLocation(): WeplanLocation? = Tasks.await(client.lastLocation)?.let {
        WrappedLocation(it, clientTag)
    }

    /**
     * Does the same blocking lookup inside doAsync, then hands the possibly null location to the
     * callback inside uiThread.
     */
    override fun getLastLocation(callback: WeplanLocationCallback) {
        doAsync {
            val location = Tasks.await(client.lastLocation)?.let { WrappedLocation(it, clientTag) }
            uiThread { callback.onLastLocationAvailable(location) }
        }
    }

    override fun wrap(result: LocationResult, weplanLocationSettings: WeplanLocationSettings): WeplanLocationResultReadable {
        return WrappedGoogleLocationResult(result, weplanLocationSettings)
    }
    
    /**
     * Lazy initialisation yields one instance, so the object passed to removeLocationUpdates is
     * the one that was registered. Each event reads callback when it arrives, so events arriving
     * after removal are dropped.
     */
    private val clientLocationCallback: LocationCallback by lazy {
        
        object: LocationCallback() {
    
            override fun onLocationResult(locationResult: LocationResult) {
                callback?.onLocationResult(locationResult)
            }
    
            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                callback?.onLocationAvailabilityChange(locationAvailability.isLocationAvailable)
            }
        }
    }

    override val clientTag: String get() = CLIENT

    companion object {
        private const val CLIENT = "gms"
    }
    
    /**
     * Wraps one LocationResult together with the settings that produced it. Both conversions run
     * on first access and are then cached.
     */
    private class WrappedGoogleLocationResult(locationResult: LocationResult, override val settings: WeplanLocationSettings) :
            WeplanLocationResultReadable {
        
        private val location: WeplanLocation? by lazy {
            // lastLocation can be null here, so null is returned instead of wrapping it.
            val realLocation = locationResult.lastLocation
            if (realLocation == null) {
                Logger.info("Null Location, would crash here!")
                null
            } else {
                WrappedLocation(realLocation, CLIENT)
            }
        }
        
        private val locations: List<WeplanLocation> by lazy {
            locationResult.locations.map { WrappedLocation(it, CLIENT) }
        }
        
        override fun getLastLocation(): WeplanLocation? = location
        
        override fun getLocationList(): List<WeplanLocation> = locations
        
    }

    /**
     * Google location settings translation
     */

    private fun WeplanLocationSettings.toLocationRequest(): LocationRequest {
        // Copies each settings field onto a new request. maxEvents limits how many updates are
        // delivered, and the expiration duration bounds how long the request stays active.
        return LocationRequest.create().apply {
            priority = this@toLocationRequest.priority.toLocationRequestPriority()
            interval = this@toLocationRequest.intervalInMillis
            maxWaitTime = this@toLocationRequest.maxIntervalInMillis
            fastestInterval = this@toLocationRequest.minIntervalInMillis
            numUpdates = this@toLocationRequest.maxEvents
            setExpirationDuration(this@toLocationRequest.expirationDurationInMillis)
        }
    }

    private fun LocationPriority.toLocationRequestPriority(): Int {
        // The when is exhaustive over LocationPriority, so a new priority value will not compile
        // until it is mapped here.
        return when (this) {
            LocationPriority.HighAccuracy -> LocationRequest.PRIORITY_HIGH_ACCURACY
            LocationPriority.BalancedPowerAccuracy -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            LocationPriority.LowPower -> LocationRequest.PRIORITY_LOW_POWER
            LocationPriority.NoPower -> LocationRequest.PRIORITY_NO_POWER
        }
    }
}
