package com.elrifen.impl.profile

import android.content.Context
import com.elrifen.impl.ObjectSerializer
import com.elrifen.impl.configuration.Logger
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

class ProfileIdStorageImpl : Serializable {
    private val profileIds: MutableMap<String, String> = ConcurrentHashMap()

    @Transient
    private var shouldPersist = false

    @Synchronized
    private fun setLastUpdate() {
        shouldPersist = true
    }

    @Synchronized
    fun getProfileId(domainGroupUrl: String): String? {
        return profileIds[domainGroupUrl]
    }

    @Synchronized
    fun setProfileId(profileId: String, domainGroupUrl: String) {
        profileIds[domainGroupUrl] = profileId
        setLastUpdate()
    }

    @Synchronized
    fun clearProfileId(domainGroupUrl: String) {
        profileIds.remove(domainGroupUrl)
        setLastUpdate()
    }

    /**
     * Reads and resets the flag in one synchronized step, so each change leads to at most one
     * save.
     */
    @Synchronized
    fun shouldPersist(): Boolean {
        val result = shouldPersist
        shouldPersist = false
        return result
    }

    /**
     * Saves the profile IDs when they have changed
     *
     * @param fileName the file name used for storage
     */
    @Synchronized
    fun save(fileName: String?, context: Context) {
        // The flag is cleared before writing and set again when the write fails, so the next save
        // tries again.
        if (!shouldPersist()) {
            return
        }
        shouldPersist = false
        try {
            ObjectSerializer<ProfileIdStorageImpl>().save(this, fileName, context)
        } catch (ex: Exception) {
            Logger.getInstance("BC_PROFILE").error("Saved profile failed: ", ex)
            setLastUpdate()
        }
    }

    companion object {
        /**
         * Restores the profile ID storage from the given file
         *
         * @param filename the file name used to store the profile IDs
         * @return the restored storage, or a new one in case it could not be restored
         */
        fun createProfileIdStorage(filename: String, context: Context): ProfileIdStorageImpl {
            // Any exception or a null result from restore yields a new, empty storage.
            val restored = try {
                ObjectSerializer<ProfileIdStorageImpl>().restore(filename, context)
            } catch (ex: Exception) {
                null
            }
            return restored ?: ProfileIdStorageImpl()
        }
    }
}
