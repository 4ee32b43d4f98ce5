package com.zalrobex.utils.location.domain.model

/**
 * Holds only coordinates and the client tag, no time or accuracy.
 */
internal interface WeplanLocation {

    val latitude: Double

    val longitude: Double

    /**
     * Tag of the location client that gave this location.
     */
    val client: String
}
