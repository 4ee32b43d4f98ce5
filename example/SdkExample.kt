/*
 * What an embedding app's SDK does, under Robolectric: `mvn -q test -Dtest=SdkExample`.
 * The SDK server and Google Play services are the stand-ins in stubs/.
 */
package com.zalrobex.example

import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.google.android.gms.location.LocationResult
import com.zalrobex.sdk.core.repository.server.interceptor.TokenRefreshInterceptor
import com.zalrobex.stubs.SdkServerDispatcher
import com.zalrobex.utils.init.repository.config.BuildSdkConfigRepository
import com.zalrobex.utils.init.repository.config.ResourceSdkConfig
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings.LocationPriority
import com.zalrobex.utils.location.repository.datasource.ApiLocationCallback
import com.zalrobex.utils.location.repository.datasource.GoogleApiLocationClient
import com.zalrobex.weplansdk.SdkAccount
import com.zalrobex.weplansdk.SdkRepositoryProvider
import com.zalrobex.weplansdk.SdkSubscription
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives an Application and shadows for LocationManager and the main Looper, so this
 * runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val config = ResourceSdkConfig(BuildSdkConfigRepository(), app)
        println("config: client ${config.clientId}, secret ${config.clientSecret}, start on update ${config.startOnUpdate()}")

        SdkRepositoryProvider.get(app).getSdkAccountRepository()
                .saveSdkAccount(SdkAccount(7, "ana@example.com", "a b&c", listOf(SdkSubscription(3))))
        val server = MockWebServer()
        // The dispatcher accepts only the configured client credentials and this username and
        // password, the ones saved above.
        server.dispatcher = SdkServerDispatcher(config.clientId, config.clientSecret, "ana@example.com", "a b&c")
        // Port 0 picks a free port, so every URL is read from server.url after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        OkHttpClient.Builder()
                .addInterceptor(TokenRefreshInterceptor(app, config, server.url("/").toString()))
                .build()
                .newCall(Request.Builder().url(server.url("/data")).build())
                .execute()
                .use { println("GET /data: ${it.code}, sent ${it.request.header("Authorization")}") }
        server.shutdown()

        val locationClient = GoogleApiLocationClient(app)
        // Interval 1000 ms, at least 500 ms and at most 2000 ms apart, up to 10 events, expiring
        // after 60 000 ms.
        val settings = WeplanLocationSettings(LocationPriority.HighAccuracy, 1000, 500, 2000, 10, 60_000)
        locationClient.requestLocationUpdates(settings, object : ApiLocationCallback<LocationResult> {
            override fun onLocationResult(result: LocationResult) {
                // getLastLocation can give null, and then nothing is printed.
                locationClient.wrap(result, settings).getLastLocation()?.run {
                    println("location from $client: $latitude, $longitude")
                }
            }

            override fun onLocationAvailabilityChange(available: Boolean) {}
        })
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // Enabled before simulating, as GoogleApiLocationClientTest does; that test shows
        // availability follows this provider.
        locationManager.setProviderEnabled(GPS_PROVIDER, true)
        listOf(40.4168 to -3.7038, 41.3874 to 2.1686).forEach { (latitude, longitude) ->
            locationManager.simulateLocation(Location(GPS_PROVIDER).also {
                it.latitude = latitude
                it.longitude = longitude
                it.time = System.currentTimeMillis()
            })
            // Idling runs the callbacks posted to the main looper, so each location prints before
            // the next is simulated.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
