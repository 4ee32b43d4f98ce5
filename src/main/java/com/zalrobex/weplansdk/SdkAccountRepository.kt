/*
 * Stores one SdkAccount as Gson JSON under a single preferences key, so saving replaces any
 * earlier account. apply updates the in-memory preferences at once and writes to disk in the
 * background.
 */
package com.zalrobex.weplansdk

import android.content.SharedPreferences
import com.google.gson.Gson

internal class SdkAccountRepository(private val preferences: SharedPreferences) {

    private val gson = Gson()

    /**
     * The saved account, or an account with no id when none is saved.
     */
    fun getSdkAccount(): SdkAccount = preferences.getString(ACCOUNT_KEY, null)
            ?.let { gson.fromJson(it, SdkAccount::class.java) } ?: SdkAccount()

    fun saveSdkAccount(sdkAccount: SdkAccount) {
        preferences.edit().putString(ACCOUNT_KEY, gson.toJson(sdkAccount)).apply()
    }

    companion object {
        private const val ACCOUNT_KEY = "sdk_account"
    }
}

internal class SdkAccount(val weplanAccountId: Int = 0,
                          val username: String? = null,
                          val password: String? = null,
                          val activeSdkSubscriptionList: List<SdkSubscription> = emptyList()) {

    /**
     * Ids of zero or below mean no account: SdkAccount() gives false, and SdkAccount(7) gives
     * true.
     */
    fun hasValidWeplanAccount(): Boolean = weplanAccountId > 0
}

internal class SdkSubscription(val relationLinePlanId: Int)
