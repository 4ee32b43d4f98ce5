/*
 * Stand-in for the SDK server, which can't be had here: a MockWebServer Dispatcher that does its work.
 * The old-API login checks the client and the registered account and issues a refresh token; the
 * migration exchange checks the client and a refresh token it issued and issues a JWT; any other
 * path answers 200 only to "Bearer" and a JWT it issued. Everything else gets 401.
 */
package com.zalrobex.stubs

import com.google.gson.JsonParser
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class SdkServerDispatcher(private val clientId: String,
                          private val clientSecret: String,
                          private val username: String,
                          private val password: String) : Dispatcher() {

    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val jwtTokens = ConcurrentHashMap.newKeySet<String>()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/0.3/login" -> login(request.body.readUtf8().split("&").associate {
            decode(it.substringBefore("=")) to decode(it.substringAfter("="))
        })
        "/2.0/migrationFromApi03" -> exchange(request.body.readUtf8())
        else -> if (jwtTokens.any { request.getHeader("Authorization") == "Bearer $it" }) {
            MockResponse()
        } else {
            unauthorized()
        }
    }

    private fun login(form: Map<String, String>): MockResponse =
            if (form["client_id"] == clientId && form["client_secret"] == clientSecret &&
                    form["username"] == username && form["password"] == password) {
                json("""{"refresh_token":"${issue(refreshTokens)}"}""")
            } else {
                unauthorized()
            }

    private fun exchange(body: String): MockResponse {
        val request = JsonParser.parseString(body).asJsonObject
        val auth = request.getAsJsonObject("auth")
        return if (auth?.get("key")?.asString == clientId && auth.get("secret")?.asString == clientSecret &&
                request.get("refreshToken")?.asString in refreshTokens) {
            json("""{"auth":{"api":{"token":"${issue(jwtTokens)}"}}}""")
        } else {
            unauthorized()
        }
    }

    private fun issue(tokens: MutableSet<String>): String = UUID.randomUUID().toString().also { tokens.add(it) }

    private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")

    private fun json(body: String): MockResponse =
            MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun unauthorized(): MockResponse = MockResponse().setResponseCode(401)
}
