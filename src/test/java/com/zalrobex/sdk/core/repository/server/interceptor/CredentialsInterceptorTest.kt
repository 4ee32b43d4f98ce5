/*
 * Tests CredentialsInterceptor, obtained through RequestInterceptorFactory, against a local
 * MockWebServer that records what it receives. A form body keeps its own pairs encoded exactly as
 * given, and gets client_id, client_secret, timezone and language appended. Other bodies arrive
 * unchanged. X-User-Id carries the saved account id, or the text "null" when no account is saved.
 */
package com.zalrobex.sdk.core.repository.server.interceptor

import com.zalrobex.weplansdk.RequestInterceptorFactory
import com.zalrobex.weplansdk.SdkAccount
import com.zalrobex.weplansdk.SdkRepositoryProvider
import java.net.InetAddress
import java.util.Locale
import java.util.TimeZone
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialsInterceptorTest {

    /**
     * Robolectric gives each test a fresh application, so the account saved in one test is absent
     * from the other.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    /**
     * Port 0 lets the system pick a free port, and server.url includes it.
     */
    @Before
    fun startServer() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun stopServer() = server.shutdown()

    /**
     * Queues one empty 200 answer so the call completes, then returns the request exactly as the
     * interceptor sent it.
     */
    private fun post(body: RequestBody): RecordedRequest {
        server.enqueue(MockResponse())
        OkHttpClient.Builder()
                .addInterceptor(RequestInterceptorFactory(app).asInterceptor())
                .build()
                .newCall(Request.Builder().url(server.url("/form")).post(body).build())
                .execute()
                .close()
        return server.takeRequest()
    }

    @Test
    fun formGetsTheClientFieldsAndKeepsItsPairsEncodedOnce() {
        SdkRepositoryProvider.get(app).getSdkAccountRepository().saveSdkAccount(SdkAccount(weplanAccountId = 42))

        val recorded = post(FormBody.Builder().add("username", "ana@example.com").add("password", "a b&c").build())

        // Encodes the time-zone id the way FormBody does, so "Europe/Madrid" becomes
        // "Europe%2FMadrid" and the expected body matches on any machine.
        val timezone = FormBody.Builder().add("timezone", TimeZone.getDefault().id).build().encodedValue(0)
        // "@" is sent as %40, a space as %20 and "&" as %26. Encoding the pairs a second time
        // would turn %40 into %2540.
        assertEquals("username=ana%40example.com&password=a%20b%26c&client_id=test-client" +
                "&client_secret=test-secret&timezone=$timezone&language=${Locale.getDefault().isO3Language}",
                recorded.body.readUtf8())
        // The header comes from the account id saved above.
        assertEquals("42", recorded.getHeader("X-User-Id"))
    }

    @Test
    fun otherBodiesPassUnchangedAndNoAccountSendsNull() {
        val recorded = post("""{"name":"ana"}""".toRequestBody("application/json".toMediaType()))

        assertEquals("""{"name":"ana"}""", recorded.body.readUtf8())
        // The header holds the four-character text "null", not an absent header.
        assertEquals("null", recorded.getHeader("X-User-Id"))
    }
}
