package com.zalrobex.utils.init.repository.config

import com.zalrobex.utils.init.domain.config.SdkConfig

/**
 * Values used for each setting that the embedding app does not define.
 */
internal object Default : SdkConfig {

    /**
     * ResourceSdkConfigTest expects these when the app defines no values.
     */
    override val clientId: String = ""

    override val clientSecret: String = ""

    override fun startOnUpdate(): Boolean = false
}
