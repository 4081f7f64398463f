package com.elrifen.impl.connection

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import androidx.core.content.edit

/**
 * Cookies are stored as name/value strings in the "bc_cookies" preferences. initialize must run
 * before any other call, or the lateinit access throws.
 */
object CookieStorageManager {
    private lateinit var sharedPreferences: SharedPreferences

    private fun saveString(key: String, value: String) {
        sharedPreferences.edit {
            putString(key, value)
        }
    }

    private fun getString(key: String, defaultValue: String? = null): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    private fun hasKey(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    private fun remove(key: String) {
        sharedPreferences.edit {
            remove(key)
        }
    }

    /**
     * This is a migration from cookies to SharedPreferences. Cookies were already persisted using the Android CookieManager.
     * If the cookie was never retrieved we'll need to get it from the CookieManager
     */
    private fun migrateIfNecessary(hostName: String, domainGroup: String) {
        val cookieUrl = "$hostName/DG/$domainGroup/rest/rpc/json"
        val cookie = CookieManager.getInstance().getCookie(cookieUrl)
        // Runs only when no BCSessionID is stored yet, so an existing session is never
        // overwritten.
        if (cookie != null && !hasKey("BCSessionID")) {
            // The manager gives every cookie for the url as "a=1; b=2"; each is stored by name.
            cookie.split(";").forEach { storeCookie(it.trim()) }
        }
    }

    fun initialize(context: Context, hostName: String, domainGroup: String) {
        sharedPreferences = context.getSharedPreferences("bc_cookies", Context.MODE_PRIVATE)
        migrateIfNecessary(hostName, domainGroup)
    }

    fun storeCookie(cookie: String) {
        // "BCSessionID=abc; Path=/" is stored under the key "BCSessionID" with the value "abc".
        saveString(cookie.substringBefore("="), cookie.substringAfter("=").substringBefore(";"))
    }

    fun getCookie(cookieName: String): String? {
        return getString(cookieName)
    }

    @Suppress("UNCHECKED_CAST")
    fun getAllCookies(): Map<String, String> {
        // Every entry in this file is written with putString, so all values are strings.
        return sharedPreferences.all as Map<String, String>
    }

    fun deleteCookie(cookieName: String) {
        remove(cookieName)
    }
}
