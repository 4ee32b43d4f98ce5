/*
 * Adds client credentials and user context to outgoing OkHttp requests. When the body is a form,
 * it is rebuilt with the original fields plus client id, client secret, timezone and, when it can
 * be found, language. Other bodies are forwarded unchanged. Every request also gets an X-User-Id
 * header from the stored SDK account, followed by any pairs returned by getExtraHeaders. The
 * account repository is resolved lazily from the app context on first use.
 */
package com.zalrobex.sdk.core.repository.server.interceptor

import android.content.Context
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.InterceptorProvider
import com.zalrobex.weplansdk.SdkAccountRepository
import com.zalrobex.weplansdk.SdkClientCredentials
import com.zalrobex.weplansdk.SdkRepositoryProvider
import java.util.Locale
import java.util.MissingResourceException
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource

/**
 * Responsible for add credentials to authenticate the SDK in the request body
 */
internal class CredentialsInterceptor(
        private val appContext: Context,
        private val clientCredentials: SdkClientCredentials)
    : InterceptorProvider<Interceptor>(), Interceptor {

    /**
     * Resolved on first access only, so building the interceptor does not touch
     * SdkRepositoryProvider; later requests reuse the same repository.
     */
    private val sdkAccountRepositoryLazy: Lazy<SdkAccountRepository> = lazy { SdkRepositoryProvider.get(appContext).getSdkAccountRepository() }

    private class EmptyInterceptorResponseBody : ResponseBody() {
        override fun contentType(): MediaType?  = null

        override fun contentLength(): Long = 0

        override fun source(): BufferedSource = Buffer()
    }

    /**
     * Original pairs come first and the auth fields are appended. For example, a body with a=1
     * becomes a=1, client_id, client_secret, timezone, then language if known.
     */
    private fun addAuthFields(body: FormBody): FormBody {
        return copyToBuilder(body).apply {
            add("client_id", clientCredentials.clientId)
            add("client_secret", clientCredentials.clientSecret)
            add("timezone", getTimeZone())
            val language = getIsoLanguage()
            if(language != null) {
                add("language", language)
            }
        }.build()
    }

    /**
     * Uses addEncoded with the already-encoded names and values, so existing pairs are copied
     * without being encoded a second time.
     */
    private fun copyToBuilder(body: FormBody): FormBody.Builder {
        val result = FormBody.Builder()
        for (index in 0 until body.size) {
            result.addEncoded(body.encodedName(index), body.encodedValue(index))
        }
        return result
    }

    /**
     * isO3Language throws MissingResourceException when no three-letter code exists for the
     * default locale. In that case the error is logged and the language field is simply left out.
     */
    private fun getIsoLanguage(): String? = try {
        Locale.getDefault().isO3Language
    } catch (e: MissingResourceException) {
        Logger.Log.error(e, "Error to obtain the current Language ISO")
        null
    }

    private fun getTimeZone(): String = WeplanDateUtils.defaultTimeZone

    private fun getSdkAccountRepository(): SdkAccountRepository
            = sdkAccountRepositoryLazy.value

    /**
     * Returns the account id only when hasValidWeplanAccount is true, otherwise null.
     */
    private fun getWeplanAccountId(): Int? {
        val sdkAccount = getSdkAccountRepository().getSdkAccount()
        return if (sdkAccount.hasValidWeplanAccount()) {
            sdkAccount.weplanAccountId
        } else {
            null
        }
    }

    override fun asInterceptor(): Interceptor = this

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val oldBody = originalRequest.body
        // Only FormBody gets the auth fields; JSON, multipart or null bodies pass through as they
        // are.
        val authBody: RequestBody? = if (oldBody is FormBody) addAuthFields(oldBody) else oldBody
        return chain.proceed(originalRequest.newBuilder()
                .method(originalRequest.method, authBody)
                .apply {
                    header("X-User-Id", getWeplanAccountId().toString())
                }
                .apply {
                    // header() replaces any existing value under the same name. An extra header
                    // named X-User-Id would therefore override the one set just above.
                    getExtraHeaders().forEach {
                        header(it.first, it.second)
                    }
                }
                .build()
        )
    }

}
