/*
 * Runs GoogleApiLocationClient under Robolectric, with fixes injected through the shadow
 * LocationManager and the main looper idled by hand. One test checks that updates reach a
 * registered callback, wrapped with the request settings, until it is removed. Another checks that
 * availability follows the GPS provider and stays false while the fused client's answer is
 * pending. A third checks that the last location can be read blocking off the main thread, while
 * the callback form delivers it on the main thread.
 */
package com.zalrobex.utils.location.repository.datasource

import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.TaskCompletionSource
import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings.LocationPriority
import java.lang.reflect.Proxy
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleApiLocationClientTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets tests switch providers on and off and inject fixes.
     */
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    private val settings = WeplanLocationSettings(LocationPriority.HighAccuracy, 1000, 500, 2000, 10, 60_000)
    /**
     * JUnit creates a new instance for each test, so each test gets its own client.
     */
    private val client = GoogleApiLocationClient(app)

    @Before
    fun enableGps() = locationManager.setProviderEnabled(GPS_PROVIDER, true)

    private fun simulate(latitude: Double, longitude: Double) {
        locationManager.simulateLocation(Location(GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        })
        // Runs the tasks the injected fix queued on the main looper, so any callback fires before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun updatesReachTheCallbackUntilRemoved() {
        val results = mutableListOf<LocationResult>()
        val callback = object : ApiLocationCallback<LocationResult> {
            override fun onLocationResult(result: LocationResult) {
                results.add(result)
            }

            override fun onLocationAvailabilityChange(available: Boolean) {}
        }

        client.requestLocationUpdates(settings, callback)
        simulate(40.4, -3.7)
        simulate(41.4, 2.2)
        // Wrapping happens before removal; the assertions read only these wrapped results.
        val wrapped = results.map { client.wrap(it, settings) }
        client.removeLocationUpdates(callback)
        // A fix sent after removal must not reach the callback, so results.size stays at 2.
        simulate(42.0, 1.0)

        assertEquals(listOf(40.4 to -3.7, 41.4 to 2.2), wrapped.map { it.getLastLocation()?.run { latitude to longitude } })
        // wrap keeps the very settings object it was given, so the check is identity rather than
        // equality.
        assertSame(settings, wrapped[1].settings)
        assertEquals(2, results.size)
    }

    @Test
    fun availabilityFollowsTheGpsProviderAndIsFalseWhileUnknown() {
        assertTrue(client.isLocationAvailable())
        locationManager.setProviderEnabled(GPS_PROVIDER, false)
        assertFalse(client.isLocationAvailable())

        locationManager.setProviderEnabled(GPS_PROVIDER, true)
        // A dynamic proxy whose every method returns a task that never completes, so any query to
        // it stays pending.
        val pending = Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)) { _, _, _ -> TaskCompletionSource<Any>().task }
        // Replaces the backing field of the lazily created client with an already-initialized Lazy
        // that holds the proxy.
        client.javaClass.getDeclaredField("client\$delegate").apply { isAccessible = true }.set(client, lazyOf(pending))
        assertFalse(client.isLocationAvailable())
    }

    @Test
    fun lastLocationIsReadOffTheMainThreadAndDeliveredOnIt() {
        // Before any fix, the callback is called exactly once, with null.
        assertEquals(listOf(null), lastLocationOnMainThread())
        simulate(40.4, -3.7)

        var location: WeplanLocation? = null
        // The blocking read runs on a worker thread, and join waits for it to finish.
        thread { location = client.getLastLocation() }.join()

        assertEquals(40.4, location?.latitude)
        // single() also asserts that exactly one delivery arrived.
        assertEquals(-3.7, lastLocationOnMainThread().single()?.longitude)
    }

    private fun lastLocationOnMainThread(): List<WeplanLocation?> {
        val delivered = mutableListOf<WeplanLocation?>()
        client.getLastLocation { location ->
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            delivered.add(location)
        }
        // Polls up to 500 times with a 10 ms sleep, about 5 s in all. Each round idles the main
        // looper, so a result posted from another thread can run. If nothing arrives, the empty
        // list fails the callers' assertions.
        for (attempt in 1..500) {
            if (delivered.isNotEmpty()) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return delivered
    }
}
