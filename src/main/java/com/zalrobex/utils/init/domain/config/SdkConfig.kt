package com.zalrobex.utils.init.domain.config

import com.zalrobex.weplansdk.SdkClientCredentials

/**
 * SDK settings that the embedding app gives: its client credentials and whether the SDK starts
 * again after an app update.
 */
internal interface SdkConfig : SdkClientCredentials {

    /**
     * Default gives false when the app defines no value.
     */
    fun startOnUpdate(): Boolean
}
