package com.zalrobex.weplansdk

/**
 * Gives an interceptor for the SDK's HTTP clients, and any headers it adds beside its own.
 */
internal abstract class InterceptorProvider<T> {

    /**
     * RetrofitBuilder.build calls this once for each client it builds.
     */
    abstract fun asInterceptor(): T

    open fun getExtraHeaders(): List<Pair<String, String>> = emptyList()
}
