/*
 * Error kinds, each with a fixed message; ABORTED is the only one.
 */
package com.zalrobex.weplansdk

internal enum class SdkErrorType(private val message: String) {
    ABORTED("Request aborted: no SDK authorization could be obtained");

    fun getErrorMessage(): String = message
}
