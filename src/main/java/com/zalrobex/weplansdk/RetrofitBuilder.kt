/*
 * withInterceptor and forService only record their arguments, and build creates a new OkHttp
 * client and Retrofit instance each time. forService must come before build, or the lateinit
 * service throws UninitializedPropertyAccessException.
 */
package com.zalrobex.weplansdk

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Builds a Retrofit service on an OkHttp client that runs the given interceptors in order.
 */
internal class RetrofitBuilder(private val converterFactory: Converter.Factory) {

    private val interceptorProviders = mutableListOf<InterceptorProvider<Interceptor>>()

    private lateinit var service: Class<*>

    fun withInterceptor(interceptorProvider: InterceptorProvider<Interceptor>): RetrofitBuilder = apply {
        interceptorProviders.add(interceptorProvider)
    }

    fun forService(service: Class<*>): RetrofitBuilder = apply { this.service = service }

    fun build(baseUrl: String): Any {
        val client = OkHttpClient.Builder().apply {
            // asInterceptor is called here at build time, so each build gets its own interceptors;
            // getExtraHeaders is not consulted.
            interceptorProviders.forEach { addInterceptor(it.asInterceptor()) }
        }.build()
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(converterFactory)
                .build()
                .create(service)
    }
}
