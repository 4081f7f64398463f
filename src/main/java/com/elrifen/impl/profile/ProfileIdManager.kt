package com.elrifen.impl.profile

import android.content.Context
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.CookieStorageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keep the ProfileID collected from ElriFen
 *
 */
class ProfileIdManager(private val context: Context) {

    var isEnabled: Boolean
        get() = profileIdConfiguration.isEnabled
        set(enabled) {
            profileIdConfiguration.isEnabled = enabled
            profileIdConfiguration.save(PROFILE_ID_CONFIGURATION_FILENAME, context)
        }

    private val profileIdStorage: ProfileIdStorageImpl
    private val profileIdConfiguration: ProfileConfigurationImpl

    /**
     * Get the profileId from cache or from the storage. If there was a profileId in the storage
     * we store it in the cache.
     *
     * @return profile ID
     */
    fun getProfileId(hostname: String, domainGroup: String): String? {
        val url = getDomainGroupUrl(hostname, domainGroup)

        // get it from the cookie storage first
        val cachedProfileIdIfExist = CookieStorageManager.getCookie("BCSessionID")
        if (cachedProfileIdIfExist != null) {
            return cachedProfileIdIfExist
        }
        val profileId = profileIdStorage.getProfileId(url)
        if (profileId != null) {
            // Restores the cookie so the next lookup is answered from the cookie storage.
            store(profileId, hostname, domainGroup)
        }
        return profileId
    }

    /**
     * Store profile ID to the cache and if not null store it in the storage.
     *
     * @param profileId   new profile ID
     * @param hostname    hostname
     * @param domainGroup domain group
     */
    fun setProfileId(profileId: String?, hostname: String, domainGroup: String) {
        // A null ID only skips the storage update; the cookie is still removed and the storage is
        // saved.
        if (profileId != null) {
            val url = getDomainGroupUrl(hostname, domainGroup)
            profileIdStorage.setProfileId(profileId, url)
        }
        store(profileId, hostname, domainGroup)
        profileIdStorage.save(PROFILE_ID_STORE, context)
    }

    /**
     * Delete cached profileId and the profileId stored in the profileIdStorage.
     *
     * @param hostname    hostname
     * @param domainGroup domain group
     */
    fun clearProfileId(hostname: String, domainGroup: String) {
        val url = getDomainGroupUrl(hostname, domainGroup)
        // The cookie is removed too; otherwise getProfileId would keep returning it after the
        // stored entry is cleared.
        deleteCookie(PROFILE_ID_COOKIE)
        profileIdStorage.clearProfileId(url)
        profileIdStorage.save(PROFILE_ID_STORE, context)
    }

    companion object {
        private const val PROFILE_ID_STORE = "bc_profile_id"
        private const val PROFILE_ID_CONFIGURATION_FILENAME = "bc_profile_conf"
        private const val PROFILE_ID_COOKIE = "BCSessionID"
        private const val PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz"
        private val LOG = Logger.getInstance("PROFILE_ID")
        private val SYNC_MANAGER_CREATED = AtomicBoolean(false)

        /**
         * Builds the domain group URL under which the profile ID is stored.
         *
         * @param hostName    host name
         * @param domainGroup domain group ID
         * @return domain group URL
         */
        private fun getDomainGroupUrl(hostName: String, domainGroup: String): String {
            // For example, host "example.com" and group "dg1" give
            // "example.com/DG/dg1/rest/rpc/json".
            return "$hostName/DG/$domainGroup/rest/rpc/json"
        }

        /**
         * Adds all cookies which are not directly related to profileId management
         * into the cookie storage.
         *
         * @param cookies cookies received from ElriFen server
         */
        fun handleAllCookies(cookies: List<String>, hostName: String, domainGroupId: String) {
            val url = getDomainGroupUrl(hostName, domainGroupId)
            for (cookie in cookies) {
                // A prefix match, so any cookie whose text starts with BCSessionID is skipped. The
                // session ID is set only through store, and the url is used only for logging.
                if (!cookie.startsWith(PROFILE_ID_COOKIE)) {
                    CookieStorageManager.storeCookie(cookie)
                    LOG.info("Set cookie '" + cookie + "' for url: '" + url + "'")
                }
            }
        }

        /**
         * Stores the profile ID as session cookie in the cookie storage, replacing the previous one.
         *
         * @param profileId     profile ID received from ElriFen server
         * @param hostname      host name
         * @param domainGroupId domain group
         */
        fun store(profileId: String?, hostname: String, domainGroupId: String) {
            val url = getDomainGroupUrl(hostname, domainGroupId)
            val headerValue = "$PROFILE_ID_COOKIE=$profileId"
            LOG.info("Set cookie '" + headerValue + "' for url: '" + url + "'")
            // The old cookie is deleted first so that this value replaces it. A null ID leaves no
            // cookie, rather than one holding the text "null".
            deleteCookie(PROFILE_ID_COOKIE)
            if (profileId != null) CookieStorageManager.storeCookie(headerValue)
        }

        fun formatDate(date: Date): String {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. Day and month
            // names follow the default locale.
            val simpleDateFormat = SimpleDateFormat(PATTERN_RFC1123)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return simpleDateFormat.format(date)
        }

        fun deleteCookie(cookieName: String) {
            CookieStorageManager.deleteCookie(cookieName)
        }

        /**
         * Returns null when either argument is null or no pair matches. For example, name "a" in
         * "a=1; b=2" gives "1". Names and values are trimmed of spaces and control characters.
         */
        fun getCookieValueFromHeader(name: String?, cookieHeader: String?): String? {
            if (name == null || cookieHeader == null) return null
            val split: Array<String> = cookieHeader.split(";").toTypedArray()
            for (cookieValue: String in split) {
                // trailing empty parts are dropped, as with Java's String.split
                val keyValue: Array<String> = cookieValue.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                // A value that contains "=" splits into more than two parts and is ignored. So is
                // an empty value: "a=" leaves one part.
                if (keyValue.size == 2 && keyValue[0].trim { it <= ' ' } == name) return keyValue[1].trim({ it <= ' ' })
            }
            return null
        }
    }

    /**
     * Both objects are loaded from their files when the manager is created. An unreadable
     * configuration falls back to the defaults.
     */
    init {
        profileIdStorage =
            ProfileIdStorageImpl.createProfileIdStorage(PROFILE_ID_STORE, context)
        profileIdConfiguration = ProfileConfigurationImpl.createConfiguration(PROFILE_ID_CONFIGURATION_FILENAME, context)
    }
}
