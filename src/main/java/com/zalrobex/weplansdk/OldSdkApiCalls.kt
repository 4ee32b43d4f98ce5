package com.zalrobex.weplansdk

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Calls to the old SDK API, which gives the refresh token for the saved account.
 */
internal interface OldSdkApiCalls {

    fun login(username: String, password: String): RequestExecutor<LoginResponse>

    /**
     * Null when the answer lacks "refresh_token"; the login then saves nothing.
     */
    class LoginResponse(@Expose @SerializedName("refresh_token") val rawRefreshToken: String?)
}
