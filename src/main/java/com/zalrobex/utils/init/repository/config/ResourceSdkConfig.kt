/*
 * Reads the SDK client id, client secret and start-on-update flag once, at construction, from
 * string and boolean resources through BuildSdkConfigRepository. If any lookup throws, that one
 * value falls back to the matching Default value.
 */
package com.zalrobex.utils.init.repository.config

import android.content.Context

import com.zalrobex.utils.init.domain.config.SdkConfig

internal class ResourceSdkConfig(repository: BuildSdkConfigRepository, context: Context): SdkConfig {

    override val clientId: String = try {
        repository.getStringResource(context, "WEPLAN_SDK_CLIENT_ID")
    } catch (e: Exception) {
        Default.clientId
    }

    override val clientSecret: String = try {
        repository.getStringResource(context, "WEPLAN_SDK_CLIENT_SECRET")
    } catch (e: Exception) {
        Default.clientSecret
    }

    /**
     * The flag is cached here, so startOnUpdate never reads the resource again.
     */
    private val autoInitEnabled: Boolean = try {
        repository.getBoolResource(context, "WEPLAN_SDK_START_ON_APP_UPDATE")
    } catch (e: Exception) {
        Default.startOnUpdate()
    }

    override fun startOnUpdate(): Boolean {
        return autoInitEnabled
    }
}
