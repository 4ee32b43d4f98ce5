/*
 * Receives the last known location, or null when none exists yet.
 */
package com.zalrobex.utils.location.domain.model

internal fun interface WeplanLocationCallback {

    fun onLastLocationAvailable(location: WeplanLocation?)
}
