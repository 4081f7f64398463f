package com.elrifen.impl.profile

import android.webkit.CookieManager
import com.elrifen.impl.connection.CookieStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Where the profile id and the server's cookies are kept between requests and starts.
 */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun profileIdIsStoredPerDomainGroupAndRestored() {
        CookieStorageManager.initialize(application, "host", "dg")
        val manager = ProfileIdManager(application)
        manager.setProfileId("p1", "host", "dg")
        assertEquals("p1", CookieStorageManager.getCookie("BCSessionID"))
        // A null id stores no cookie named "null"; the stored id stays.
        manager.setProfileId(null, "host", "dg")
        assertEquals("p1", manager.getProfileId("host", "dg"))

        // A new start: the cookie is gone, the stored id brings it back.
        CookieStorageManager.deleteCookie("BCSessionID")
        val restarted = ProfileIdManager(application)
        assertNull(restarted.getProfileId("host", "other"))
        CookieStorageManager.deleteCookie("BCSessionID")
        assertEquals("p1", restarted.getProfileId("host", "dg"))
        assertEquals("p1", CookieStorageManager.getCookie("BCSessionID"))

        restarted.clearProfileId("host", "dg")
        assertNull(ProfileIdManager(application).getProfileId("host", "dg"))

        // A restored configuration logs a failed save instead of throwing.
        restarted.isEnabled = false
        val configuration = ProfileConfigurationImpl.createConfiguration("bc_profile_conf", application)
        assertFalse(configuration.isEnabled)
        configuration.save("no/such", application)
    }

    @Test
    fun cookiesAreStoredByName() {
        CookieManager.getInstance().setCookie("host/DG/dg/rest/rpc/json", "zone=eu")
        CookieManager.getInstance().setCookie("host/DG/dg/rest/rpc/json", "BCSessionID=old")
        CookieStorageManager.initialize(application, "host", "dg")
        assertEquals("old", CookieStorageManager.getCookie("BCSessionID"))

        ProfileIdManager.handleAllCookies(listOf("zone=eu; Path=/", "BCSessionID=other"), "host", "dg")
        assertEquals(mapOf("BCSessionID" to "old", "zone" to "eu"), CookieStorageManager.getAllCookies())

        // The old CookieManager value is taken only while no session is stored.
        CookieManager.getInstance().setCookie("host/DG/dg/rest/rpc/json", "BCSessionID=older")
        CookieStorageManager.initialize(application, "host", "dg")
        assertEquals("old", CookieStorageManager.getCookie("BCSessionID"))
    }
}
