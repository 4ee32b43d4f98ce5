/*
 * execute runs the Retrofit call synchronously on the calling thread. A Retrofit call can run only
 * once, so a second execute throws IllegalStateException, which is not caught here.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.logger.Logger
import java.io.IOException
import retrofit2.Call

/**
 * Runs the call: the body of a successful answer, else null. A 401 answer invalidates the stored
 * refresh token.
 */
internal class RequestExecutor<T>(private val call: Call<T>,
                                  private val sdkAuthRepository: SdkAuthRepository,
                                  private val onSuccess: (T) -> Unit = {}) {

    fun execute(): T? = try {
        val response = call.execute()
        // The token is invalidated before the success check, and a 401 is also unsuccessful, so
        // execute then returns null.
        if (response.code() == HTTP_UNAUTHORIZED) {
            sdkAuthRepository.invalidateRefreshToken()
        }
        if (response.isSuccessful) {
            // A success with an empty body returns null without running onSuccess.
            response.body()?.also(onSuccess)
        } else {
            Logger.Log.info("${call.request().url} answered ${response.code()}")
            null
        }
    } catch (e: IOException) {
        // Only I/O failures, such as a refused connection, turn into null; any other exception
        // propagates.
        Logger.Log.error(e, "${call.request().url} failed")
        null
    }

    companion object {
        private const val HTTP_UNAUTHORIZED = 401
    }
}
