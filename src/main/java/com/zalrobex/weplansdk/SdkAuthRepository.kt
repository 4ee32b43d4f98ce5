/*
 * Both tokens are plain strings in the same preferences. Each read wraps the stored value in a new
 * object, or gives null when the key is absent. invalidateRefreshToken removes only the refresh
 * token and leaves the JWT in place.
 */
package com.zalrobex.weplansdk

import android.content.SharedPreferences

/**
 * Keeps the refresh token that the old API gives and the JWT it is exchanged for.
 */
internal class SdkAuthRepository(private val preferences: SharedPreferences) {

    /**
     * The returned credential holds the value read at this moment and does not see later updates.
     */
    val apiCredential: ApiCredential?
        get() = preferences.getString(JWT_KEY, null)?.let { ApiCredential { it } }

    fun updateApiCredential(apiCredential: ApiCredential) {
        // getJwtToken is called once, at save time.
        preferences.edit().putString(JWT_KEY, apiCredential.getJwtToken()).apply()
    }

    fun getRefreshTokenCredential(): RefreshTokenCredential? =
            preferences.getString(REFRESH_TOKEN_KEY, null)?.let { RefreshTokenCredential(it) }

    fun updateRefreshToken(refreshToken: String) {
        preferences.edit().putString(REFRESH_TOKEN_KEY, refreshToken).apply()
    }

    fun invalidateRefreshToken() {
        preferences.edit().remove(REFRESH_TOKEN_KEY).apply()
    }

    class RefreshTokenCredential(val refreshToken: String)

    companion object {
        private const val JWT_KEY = "jwt_token"
        private const val REFRESH_TOKEN_KEY = "refresh_token"
    }
}
