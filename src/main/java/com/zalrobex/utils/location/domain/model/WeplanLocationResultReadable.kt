package com.zalrobex.utils.location.domain.model

/**
 * One location update, with the settings it was requested with.
 */
internal interface WeplanLocationResultReadable {

    /**
     * The same instance given to wrap, not a copy; the test asserts this.
     */
    val settings: WeplanLocationSettings

    fun getLastLocation(): WeplanLocation?

    fun getLocationList(): List<WeplanLocation>
}
