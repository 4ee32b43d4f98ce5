package com.zalrobex.weplansdk

import android.content.Context
import com.zalrobex.sdk.core.repository.server.interceptor.CredentialsInterceptor
import com.zalrobex.utils.init.repository.config.BuildSdkConfigRepository
import com.zalrobex.utils.init.repository.config.ResourceSdkConfig
import okhttp3.Interceptor

/**
 * Adds the client credentials that the embedding app defines in its resources.
 */
internal class RequestInterceptorFactory(private val context: Context) : InterceptorProvider<Interceptor>() {

    /**
     * A new ResourceSdkConfig on each call. Per CredentialsInterceptorTest, form bodies get
     * client_id, client_secret, timezone and language appended, and X-User-Id is set.
     */
    override fun asInterceptor(): Interceptor =
            CredentialsInterceptor(context, ResourceSdkConfig(BuildSdkConfigRepository(), context))
}
