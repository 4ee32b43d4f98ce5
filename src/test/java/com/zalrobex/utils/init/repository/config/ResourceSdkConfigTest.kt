/*
 * Checks that ResourceSdkConfig reads the client id, secret and start-on-update flag from the
 * app's resources. When those names are not found, it falls back to empty strings and false.
 */
package com.zalrobex.utils.init.repository.config

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceSdkConfigTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun readsTheValuesTheAppDefines() {
        val config = ResourceSdkConfig(BuildSdkConfigRepository(), app)

        assertEquals("test-client", config.clientId)
        assertEquals("test-secret", config.clientSecret)
        assertTrue(config.startOnUpdate())
    }

    @Test
    fun namesTheAppLacksGiveTheDefaults() {
        // Changing only the package name makes getIdentifier search another package and return 0.
        // The resource read then throws NotFoundException.
        val appWithoutValues = object : ContextWrapper(app) {
            override fun getPackageName() = "com.example.other"
        }

        val config = ResourceSdkConfig(BuildSdkConfigRepository(), appWithoutValues)

        assertEquals("", config.clientId)
        assertEquals("", config.clientSecret)
        assertFalse(config.startOnUpdate())
    }
}
