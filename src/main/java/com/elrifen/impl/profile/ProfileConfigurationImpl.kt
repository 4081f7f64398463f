/*
 * Holds one enabled flag for profile handling, true by default, and saves it by serializing the
 * whole object to a named file. createConfiguration restores a saved instance or builds a fresh
 * one, and save writes the current state; both catch and swallow errors, so callers never see an
 * exception from them.
 */
package com.elrifen.impl.profile

import android.content.Context
import com.elrifen.impl.ObjectSerializer
import com.elrifen.impl.configuration.Logger
import java.io.Serializable

class ProfileConfigurationImpl : Serializable {

    /**
     * The accessors lock the instance, the same lock save holds, so the flag cannot change during
     * a save.
     */
    @get:Synchronized
    @set:Synchronized
    var isEnabled: Boolean = true

    @Synchronized
    fun save(fileName: String?, context: Context) {
        try {
            val serializer = ObjectSerializer<ProfileConfigurationImpl>()
            serializer.save(this, fileName, context)
        } catch (e: Exception) {
            LOG.error("Saved configuration failed: ", e)
        }
    }

    companion object {
        // Kept out of the instance, so a configuration restored from its file still has it.
        private val LOG = Logger.getInstance("BC_PROFILE")

        fun createConfiguration(filename: String, context: Context): ProfileConfigurationImpl {
            try {
                val serializer = ObjectSerializer<ProfileConfigurationImpl>()
                val configuration = serializer.restore(filename, context)
                if (configuration != null) {
                    return configuration
                }
            } catch (e: Exception) {
            }
            // A missing file, a null result or any restore error all yield a new configuration
            // with the flag enabled.
            return ProfileConfigurationImpl()
        }
    }
}
