/*
 * Runs TokenRefreshInterceptor against a MockWebServer driven by SdkServerDispatcher. That
 * dispatcher accepts the login form only for the configured client and account, and exchanges only
 * refresh tokens it issued for JWTs. It serves other paths only to "Bearer" plus a JWT it issued.
 * Each test saves an account and sends one GET to /data through a fresh client. It then reads the
 * server's request log for the calls the interceptor made and their order, and checks what the
 * auth repository holds afterwards.
 */
package com.zalrobex.sdk.core.repository.server.interceptor

import com.zalrobex.stubs.SdkServerDispatcher
import com.zalrobex.utils.init.repository.config.BuildSdkConfigRepository
import com.zalrobex.utils.init.repository.config.ResourceSdkConfig
import com.zalrobex.weplansdk.SdkAccount
import com.zalrobex.weplansdk.SdkErrorType
import com.zalrobex.weplansdk.SdkRepositoryProvider
import com.zalrobex.weplansdk.SdkSubscription
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenRefreshInterceptorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Uses the same app preferences that the interceptor reads and writes.
     */
    private val authRepository = SdkRepositoryProvider.get(app).getSdkAuthRepository()

    @Before
    fun startServer() {
        // The client pair matches the values the test app defines as resources, and the account
        // matches saveAccount("a b&c").
        server.dispatcher = SdkServerDispatcher("test-client", "test-secret", "ana@example.com", "a b&c")
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Only the password varies between tests, so that the login either passes or fails.
     */
    private fun saveAccount(password: String) = SdkRepositoryProvider.get(app).getSdkAccountRepository()
            .saveSdkAccount(SdkAccount(7, "ana@example.com", password, listOf(SdkSubscription(3), SdkSubscription(5))))

    /**
     * Closes the body so the connection is released; the code and message stay readable.
     */
    private fun callProtectedPath(): Response {
        val config = ResourceSdkConfig(BuildSdkConfigRepository(), app)
        return OkHttpClient.Builder()
                .addInterceptor(TokenRefreshInterceptor(app, config, server.url("/").toString()))
                .build()
                .newCall(Request.Builder().url(server.url("/data")).build())
                .execute()
                .also { it.close() }
    }

    /**
     * Drains every recorded request in order. requestCount counts all requests since start, so
     * this is only used when none have been taken yet.
     */
    private fun servedPaths() = List(server.requestCount) { server.takeRequest().path }

    @Test
    fun fetchesStoresAndSendsTheJwt() {
        saveAccount("a b&c")

        // Without a stored token, one call makes three requests: login, then migration, then
        // /data.
        assertEquals(200, callProtectedPath().code)
        assertEquals("/0.3/login", server.takeRequest().path)
        assertEquals("/2.0/migrationFromApi03", server.takeRequest().path)
        val sent = server.takeRequest()
        assertEquals("/data", sent.path)
        // The header carries the same JWT the repository stored.
        assertEquals("Bearer ${authRepository.apiCredential?.getJwtToken()}", sent.getHeader("Authorization"))
        assertEquals("7", sent.getHeader("X-User-Id"))
        assertNotNull(authRepository.getRefreshTokenCredential())

        // The stored JWT is reused, so this adds exactly one request: 3 + 1 = 4.
        assertEquals(200, callProtectedPath().code)
        assertEquals(4, server.requestCount)
    }

    @Test
    fun wrongPasswordAbortsWithoutCallingTheProtectedPath() {
        saveAccount("wrong")

        val response = callProtectedPath()

        // The response is made by the interceptor itself, with code 600 and the ABORTED message,
        // and /data never reaches the server.
        assertEquals(600, response.code)
        assertEquals(SdkErrorType.ABORTED.getErrorMessage(), response.message)
        assertEquals(listOf("/0.3/login"), servedPaths())
    }

    @Test
    fun unknownRefreshTokenIsInvalidatedAndTheLoginRunsAgain() {
        saveAccount("a b&c")
        // A refresh token the server never issued, so the first exchange gets a 401.
        authRepository.updateRefreshToken("not-issued")

        assertEquals(200, callProtectedPath().code)
        // The failed exchange is followed by a new login, a successful exchange and then /data.
        assertEquals(listOf("/2.0/migrationFromApi03", "/0.3/login", "/2.0/migrationFromApi03", "/data"), servedPaths())
        assertNotEquals("not-issued", authRepository.getRefreshTokenCredential()?.refreshToken)
    }
}
