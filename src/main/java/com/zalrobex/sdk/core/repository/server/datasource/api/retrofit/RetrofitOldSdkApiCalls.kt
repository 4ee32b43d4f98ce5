/*
 * Builds a Retrofit client for the old API's login form and wraps each login call in a
 * RequestExecutor. Every request passes through CredentialsInterceptor, which appends the client
 * fields to form bodies and sets X-User-Id. Nothing is sent until execute is called on the
 * returned executor. A successful answer that carries a refresh token stores it, and a 401 removes
 * the stored one.
 */
package com.zalrobex.sdk.core.repository.server.datasource.api.retrofit

import android.content.Context
import com.zalrobex.sdk.core.repository.server.interceptor.CredentialsInterceptor
import com.zalrobex.weplansdk.OldSdkApiCalls
import com.zalrobex.weplansdk.RequestExecutor
import com.zalrobex.weplansdk.RetrofitBuilder
import com.zalrobex.weplansdk.SdkAuthRepository
import com.zalrobex.weplansdk.SdkClientCredentials
import retrofit2.Call
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The old API on apiUrl; the refresh token that a login gives is saved in sdkAuthRepository.
 */
internal class RetrofitOldSdkApiCalls(context: Context,
                                      clientCredentials: SdkClientCredentials,
                                      apiUrl: String,
                                      private val sdkAuthRepository: SdkAuthRepository) : OldSdkApiCalls {

    /**
     * build returns Any, and the cast matches the class passed to forService just before it.
     */
    private val apiService: OldApiService = RetrofitBuilder(GsonConverterFactory.create())
            .withInterceptor(CredentialsInterceptor(context, clientCredentials))
            .forService(OldApiService::class.java)
            .build(apiUrl) as OldApiService

    /**
     * A successful answer with a null refresh_token leaves any stored token as it was.
     */
    override fun login(username: String, password: String): RequestExecutor<OldSdkApiCalls.LoginResponse> =
            RequestExecutor(apiService.login(username, password), sdkAuthRepository) { response ->
                response.rawRefreshToken?.let { sdkAuthRepository.updateRefreshToken(it) }
            }

    private interface OldApiService {
        /**
         * Sending a form body matters: the credentials interceptor adds client_id, client_secret,
         * timezone and language only to form bodies.
         */
        @FormUrlEncoded
        @POST("0.3/login")
        fun login(@Field("username") username: String,
                  @Field("password") password: String): Call<OldSdkApiCalls.LoginResponse>
    }
}
