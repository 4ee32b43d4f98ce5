/*
 * Copies latitude and longitude out of an Android Location and tags them with a client name.
 */
package com.zalrobex.utils.location.repository

import android.location.Location
import com.zalrobex.utils.location.domain.model.WeplanLocation

internal class WrappedLocation(location: Location, override val client: String) : WeplanLocation {

    override val latitude: Double = location.latitude

    override val longitude: Double = location.longitude
}
