package com.zalrobex.weplansdk

import android.content.Context

/**
 * Gives the SDK's repositories; they keep their values in the app's SharedPreferences, so every
 * provider for the same app sees them.
 */
internal class SdkRepositoryProvider private constructor(context: Context) {

    /**
     * MODE_PRIVATE: only this app can read the file.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getSdkAccountRepository(): SdkAccountRepository = SdkAccountRepository(preferences)

    fun getSdkAuthRepository(): SdkAuthRepository = SdkAuthRepository(preferences)

    companion object {
        private const val PREFERENCES_NAME = "weplan_sdk"

        // applicationContext avoids holding an Activity; each call makes a new provider over the
        // same preferences file.
        fun get(context: Context): SdkRepositoryProvider = SdkRepositoryProvider(context.applicationContext)
    }
}
