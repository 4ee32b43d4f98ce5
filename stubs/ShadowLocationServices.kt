/*
 * Stand-in for Google Play services' fused location provider, an app on the device that Robolectric
 * doesn't have: a shadow of LocationServices whose client answers from Android's LocationManager,
 * which is Robolectric's device. Only the members the SDK calls are answered.
 */
package com.zalrobex.stubs

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Clients answer from LocationManager's GPS provider alone, unlike Play services, which fuses
 * several sources; calls to other method names throw UnsupportedOperationException.
 */
@Implements(LocationServices::class)
class ShadowLocationServices {

    companion object {

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listeners = mutableMapOf<Any, LocationListener>()
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                    arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                when (method.name) {
                    "getLastLocation" -> Tasks.forResult(locationManager.getLastKnownLocation(GPS_PROVIDER))
                    "getLocationAvailability" -> Tasks.forResult(
                            if (locationManager.isProviderEnabled(GPS_PROVIDER)) LocationAvailability.zza
                            else LocationAvailability.zzb)
                    "requestLocationUpdates" -> {
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        // The LocationRequest argument is ignored and updates come with no minimum
                        // time or distance, unlike Play services, which follows the request's
                        // interval.
                        locationManager.requestLocationUpdates(GPS_PROVIDER, 0L, 0f, listener,
                                args[2] as Looper? ?: Looper.getMainLooper())
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> {
                        listeners.remove(args[0])?.let { locationManager.removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
        }
    }
}
