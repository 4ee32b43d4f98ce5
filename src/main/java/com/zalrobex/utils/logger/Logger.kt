/*
 * Writes info and error messages to Android's log under one fixed tag; the outer info forwards to
 * Log.info.
 */
package com.zalrobex.utils.logger

internal object Logger {

    private const val TAG = "WeplanSdk"

    fun info(message: String) = Log.info(message)

    object Log {

        fun info(message: String) {
            android.util.Log.i(TAG, message)
        }

        fun error(throwable: Throwable, message: String) {
            android.util.Log.e(TAG, message, throwable)
        }
    }
}
