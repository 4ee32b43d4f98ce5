/*
 * Puts a Bearer JWT on requests and obtains one when none is cached. intercept asks
 * getAuthorizationHeader, which uses the stored credential or calls fetchJwtToken. That method
 * takes a refresh token from storage or via an old-API login with the saved username and password.
 * It then posts it to the migration endpoint with client key, secret and active plan ids, and
 * stores the returned credential. A failed fetch invalidates the refresh token and retries once.
 * If no header results, the network is never called and a synthetic response with
 * ABORTED_ERROR_CODE is returned.
 */
package com.zalrobex.sdk.core.repository.server.interceptor

import android.content.Context
import com.zalrobex.sdk.core.repository.server.datasource.api.retrofit.RetrofitOldSdkApiCalls
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.ApiCredential
import com.zalrobex.weplansdk.ConverterFactoryProvider
import com.zalrobex.weplansdk.InterceptorProvider
import com.zalrobex.weplansdk.OldSdkApiCalls
import com.zalrobex.weplansdk.RequestExecutor
import com.zalrobex.weplansdk.RequestInterceptorFactory
import com.zalrobex.weplansdk.RetrofitBuilder
import com.zalrobex.weplansdk.SdkAccountRepository
import com.zalrobex.weplansdk.SdkAuthRepository
import com.zalrobex.weplansdk.SdkClientCredentials
import com.zalrobex.weplansdk.SdkErrorType
import com.zalrobex.weplansdk.SdkRepositoryProvider
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import retrofit2.Call
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Opaque to JWT token converter interceptor.
 *
 * Responsibility:
 * - Add JWT token to all SDK requests to SDK server
 *   - if JWT token is not present, try to fetch it again
 *   - if the JWT can not be fetched, invalidate the refresh token and try once more
 *   - if no JWT can be obtain, fail remote request
 */
internal class TokenRefreshInterceptor(context: Context,
                                       private val clientCredentials: SdkClientCredentials,
                                       private val apiUrl: String,
                                       private val sdkAccountRepository: SdkAccountRepository
                                            = SdkRepositoryProvider.get(context).getSdkAccountRepository(),
                                       private val sdkAuthRepository: SdkAuthRepository
                                            = SdkRepositoryProvider.get(context).getSdkAuthRepository(),
                                       private val oldSdkApiCalls: OldSdkApiCalls
                                            = RetrofitOldSdkApiCalls(
                                                    context,
                                                    clientCredentials,
                                                    apiUrl = apiUrl,
                                                    sdkAuthRepository = sdkAuthRepository))
    : InterceptorProvider<Interceptor>(), Interceptor {

    /**
     * Built locally rather than received from a server: it carries the aborted message, the shared
     * empty body and the original request, so callers can tell which request was refused.
     */
    private fun abortedResponse(request: Request): Response {
        return Response.Builder()
                .code(ABORTED_ERROR_CODE)
                .protocol(Protocol.HTTP_2)
                .message(SdkErrorType.ABORTED.getErrorMessage())
                .body(getEmptyResponseBody())
                .request(request)
                .build()
    }

    /**
     * Retries are bounded: the first call uses refresh=true, and on failure it invalidates the
     * refresh token and calls itself with false, giving at most two attempts. If no refresh token
     * can be obtained at all, null is returned at once without invalidation or retry.
     */
    private fun fetchJwtToken(refresh: Boolean = true): String? {
        // The payload holds client key and secret, the refresh token, and the relationLinePlanId
        // of each active subscription, keeping only ids above zero. For example, [12, 0, -1, 7] is
        // sent as [12, 7].
        return getRefreshTokenOrFetch()?.let { refreshToken ->
            TokenRequest(clientCredentials, refreshToken, sdkAccountRepository.getSdkAccount()
                    .activeSdkSubscriptionList.map { it.relationLinePlanId }
                    .filter { it > 0 }).run {
                RequestExecutor(getApiService().postMigration(this),
                        sdkAuthRepository).execute()
            }.let {
                // A null at any level (execution result, auth or api) falls to the retry branch.
                // On success the credential is stored before its token is returned. An empty token
                // string is not null, so it skips the retry and is rejected later by
                // getAuthorizationHeader.
                it?.authResponse?.apiResponse?.run {
                    sdkAuthRepository.updateApiCredential(this)
                    getJwtToken()
                }
            } ?:let {
                if (refresh) {
                    invalidateRefreshToken()
                    fetchJwtToken(false)
                } else {
                    null
                }
            }
        }
    }

    /**
     * The cached JWT is tried first, with an empty string treated as missing. A fetched token is
     * filtered the same way, so an empty result yields null and leads to the aborted response.
     */
    private fun getAuthorizationHeader(): String? {
        return sdkAuthRepository.apiCredential?.getJwtToken()?.takeIf { it.isNotEmpty() }?.let {
            "Bearer $it"
        } ?: let {
            fetchJwtToken()?.takeIf { it.isNotEmpty() }?.let {
                "Bearer $it"
            }
        }
    }

    override fun asInterceptor(): Interceptor = this

    /**
     * When no authorization header can be produced, chain.proceed is never called and the request
     * fails locally.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        return getAuthorizationHeader()?.let { authHeader ->
            chain.request().run {
                val newRequest = newBuilder()
                    .header(AUTHORIZATION_HEADER_ACCEPT_KEY, AUTHORIZATION_HEADER_ACCEPT)
                    .header(AUTHORIZATION_HEADER_KEY, authHeader)
                    .method(method, body)
                    .apply {
                        // X-User-Id is added only for a valid account and is left off otherwise.
                        getWeplanAccountId()?.run {
                            header("X-User-Id", this.toString())
                        }
                    }
                    .build()

                chain.proceed(newRequest)
            }
        } ?: abortedResponse(chain.request())
    }

    /**
     * One empty body instance is shared by all aborted responses; each source() call hands out a
     * fresh empty Buffer.
     */
    private val emptyBodyLazy: Lazy<EmptyTokenResponseBody> = lazy {
        EmptyTokenResponseBody()
    }

    private fun getEmptyResponseBody(): EmptyTokenResponseBody = emptyBodyLazy.value

    /**
     * Prefers the stored refresh token and falls back to the old-API login only when none is
     * stored.
     */
    private fun getRefreshTokenOrFetch(): String? {
        return getRefreshToken() ?: fetchRefreshTokenFromOldApi()
    }

    private fun getRefreshToken(): String? = sdkAuthRepository.getRefreshTokenCredential()?.refreshToken

    /**
     * Built once, on the first token fetch, with default Gson settings. Its client receives the
     * two interceptors listed here, not this one.
     */
    private val apiServiceLazy: Lazy<OldSdkApiService> = lazy {
        val gson = GsonBuilder()
                .create()

        val gsonConverterFactory: Converter.Factory = GsonConverterFactory.create(gson)

        return@lazy RetrofitBuilder(gsonConverterFactory)
                .withInterceptor(RequestInterceptorFactory(context))
                .withInterceptor(ConverterFactoryProvider().provide())
                .forService(OldSdkApiService::class.java)
                .build(apiUrl) as OldSdkApiService
    }

    private fun getApiService(): OldSdkApiService = apiServiceLazy.value

    /**
     * The path is resolved against apiUrl given to RetrofitBuilder.build.
     */
    private interface OldSdkApiService {
        @POST("2.0/migrationFromApi03")
        fun postMigration(@Body tokenRequest: TokenRequest): Call<TokenResponse>
    }

    private fun invalidateRefreshToken() {
        Logger.Log.info("Invalidation old refresh token")
        sdkAuthRepository.invalidateRefreshToken()
    }

    /**
     * Obtains a refresh token from the old API using the saved account credentials
     */
    private fun fetchRefreshTokenFromOldApi(): String? {
        // Login is attempted only when both username and password are present. A null result from
        // execute() or a missing rawRefreshToken yields null.
        val accountCredentials = sdkAccountRepository.getSdkAccount()
        val userName = accountCredentials.username
        val pass = accountCredentials.password
        
        if (userName != null && pass != null) {
            return oldSdkApiCalls.login(userName, pass).execute()?.rawRefreshToken
        }

        return null
    }

    /**
     * Returns the account id only when hasValidWeplanAccount is true, otherwise null.
     */
    private fun getWeplanAccountId(): Int? {
        val sdkAccount = sdkAccountRepository.getSdkAccount()
        return if (sdkAccount.hasValidWeplanAccount()) {
            sdkAccount.weplanAccountId
        } else {
            null
        }
    }

    private class EmptyTokenResponseBody : ResponseBody() {
        override fun contentType(): MediaType? = null
        override fun contentLength(): Long = 0
        override fun source(): BufferedSource = Buffer()
    }

    /**
     * Tokens POST payload
     */
    private class TokenRequest(clientCredentials: SdkClientCredentials,
                               @Expose @SerializedName("refreshToken") private val refreshToken: String,
                               @Expose @SerializedName("rlps") private val rlpIdList: List<Int>) {

        /**
         * Auth data
         */
        @Expose @SerializedName("auth") private val auth: ClientAuth =
                ClientAuth(clientCredentials.clientId, clientCredentials.clientSecret)

        /**
         * Client credentials
         */
        private class ClientAuth(
                @Expose @SerializedName("key") private val key: String,
                @Expose @SerializedName("secret") private val secret: String)
    }

    /**
     * Defaults give empty nested objects and an empty token, and getAuthorizationHeader treats an
     * empty token as no token.
     */
    private class TokenResponse {

        /**
         * Auth data
         */
        @Expose @SerializedName("auth") val authResponse: AuthResponse? = AuthResponse()

        /**
         * Response with JWT
         */
        class AuthResponse {

            /**
             * Api token
             */
            @Expose @SerializedName("api") val apiResponse: ApiToken? = ApiToken()

            /**
             * Api token
             */
            class ApiToken(
                    @Expose @SerializedName("token") private val token: String = ""): ApiCredential {

                override fun getJwtToken(): String = token
            }
        }
    }

    companion object {
        private const val AUTHORIZATION_HEADER_KEY: String = "Authorization"
        private const val AUTHORIZATION_HEADER_ACCEPT_KEY: String = "Accept"
        private const val AUTHORIZATION_HEADER_ACCEPT: String = "application/json"
        /**
         * Status code given to the locally built aborted response.
         */
        private const val ABORTED_ERROR_CODE = 600
    }
}
