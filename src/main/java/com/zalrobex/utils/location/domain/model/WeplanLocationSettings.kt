/*
 * Location request settings, with times in milliseconds, a cap on events and a priority.
 * toJsonString serializes every field with Gson, and the enum is written as its constant name.
 */
package com.zalrobex.utils.location.domain.model

import com.google.gson.Gson

internal class WeplanLocationSettings(val priority: LocationPriority,
                                      val intervalInMillis: Long,
                                      val minIntervalInMillis: Long,
                                      val maxIntervalInMillis: Long,
                                      val maxEvents: Int,
                                      val expirationDurationInMillis: Long) {

    fun toJsonString(): String = Gson().toJson(this)

    enum class LocationPriority {
        HighAccuracy,
        BalancedPowerAccuracy,
        LowPower,
        NoPower
    }
}
