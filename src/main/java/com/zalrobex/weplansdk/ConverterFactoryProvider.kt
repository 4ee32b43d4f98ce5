package com.zalrobex.weplansdk

import okhttp3.Interceptor

/**
 * Asks the server for JSON, the form the Gson converter reads.
 */
internal class ConverterFactoryProvider {

    fun provide(): InterceptorProvider<Interceptor> = object : InterceptorProvider<Interceptor>() {
        // header() replaces any Accept the request already had, so JSON is always asked for.
        override fun asInterceptor(): Interceptor = Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
        }
    }
}
