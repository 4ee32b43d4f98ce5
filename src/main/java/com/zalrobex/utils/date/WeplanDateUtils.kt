package com.zalrobex.utils.date

import java.util.TimeZone

/**
 * Read on each access, so a time-zone change shows at once.
 */
internal object WeplanDateUtils {

    /**
     * The device's default time-zone id, such as "Europe/Madrid".
     */
    val defaultTimeZone: String
        get() = TimeZone.getDefault().id
}
