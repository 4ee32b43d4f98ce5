/*
 * A caller registers an ApiLocationCallback together with settings and receives raw T results. It
 * turns each result into a readable form with wrap, passing those same settings again. The last
 * location is offered both as a return value and through a callback.
 */
package com.zalrobex.utils.location.repository.datasource

import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationCallback
import com.zalrobex.utils.location.domain.model.WeplanLocationResultReadable
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings

/**
 * A source of locations whose results arrive as T.
 */
internal interface ApiLocationClient<T> {

    val clientTag: String

    fun requestLocationUpdates(weplanLocationSettings: WeplanLocationSettings,
                               locationCallBack: ApiLocationCallback<T>)

    /**
     * Takes the same callback object that was passed to requestLocationUpdates.
     */
    fun removeLocationUpdates(locationCallback: ApiLocationCallback<T>)

    fun isLocationAvailable(): Boolean

    fun getLastLocation(): WeplanLocation?

    fun getLastLocation(callback: WeplanLocationCallback)

    fun wrap(result: T, weplanLocationSettings: WeplanLocationSettings): WeplanLocationResultReadable
}

internal interface ApiLocationCallback<T> {

    fun onLocationResult(result: T)

    fun onLocationAvailabilityChange(available: Boolean)
}
