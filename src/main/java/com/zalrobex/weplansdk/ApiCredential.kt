package com.zalrobex.weplansdk

/**
 * The JWT that authorizes requests to the SDK server.
 */
internal fun interface ApiCredential {

    /**
     * The raw token; callers add the "Bearer " prefix.
     */
    fun getJwtToken(): String
}
