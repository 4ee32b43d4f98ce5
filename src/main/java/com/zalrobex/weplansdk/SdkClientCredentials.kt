package com.zalrobex.weplansdk

/**
 * The embedding app's credentials on the SDK server.
 */
internal interface SdkClientCredentials {

    /**
     * Sent as client_id and client_secret in form bodies, per CredentialsInterceptorTest.
     */
    val clientId: String

    val clientSecret: String
}
