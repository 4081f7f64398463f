package com.elrifen

import com.elrifen.impl.configuration.ElriFenConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 1: initialize enables the client once, and only with a host name.
 */
@RunWith(RobolectricTestRunner::class)
class InitializeTest {

    private class Errors : Callback {
        val errors = mutableListOf<Error>()
        override fun onSuccess() {}
        override fun onError(error: Error) {
            errors.add(error)
        }
    }

    @Test
    fun initializeEnablesTheClientOnceAndNeedsAHostName() {
        val application = RuntimeEnvironment.getApplication()
        val client = ElriFenClient.getInstance()

        val noHost = Errors()
        client.initialize(ElriFenConfiguration.Builder().build(application), noHost)
        assertEquals(listOf<Error>(Error.InvalidParameters("Hostname is empty")), noHost.errors)
        assertFalse(client.isEnabled)

        val configuration = ElriFenConfiguration.Builder().setHostName("http://localhost:1").build(application)
        client.initialize(configuration, Errors())
        assertTrue(client.isEnabled)
        assertEquals(application.packageName, client.configuration.appID)

        val again = Errors()
        client.initialize(configuration, again)
        assertEquals(listOf<Error>(Error.AlreadyEnabled), again.errors)
    }
}
