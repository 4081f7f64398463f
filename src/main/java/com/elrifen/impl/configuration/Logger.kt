/*
 * Wraps android.util.Log under a fixed tag, dropping info, warn and error messages unless debug
 * output has been switched on for the whole process; forceError always logs.
 */
package com.elrifen.impl.configuration

import android.util.Log

class Logger(private val myTag: String) {

    companion object {
        /**
         * Shared by every Logger instance; once enableDebug sets it, nothing here turns it back
         * off.
         */
        private var DEBUG = false

        fun getInstance(tag: String): Logger {
            return Logger(tag)
        }

        fun enableDebug() {
            DEBUG = true
        }
    }

    fun info(message: String) {
        if (DEBUG)
            Log.i(myTag, message)
    }

    fun warn(message: String) {
        if (DEBUG)
            Log.w(myTag, message)
    }

    fun error(message: String) {
        if (DEBUG)
            Log.e(myTag, message)
    }

    fun forceError(message: String) {
        Log.e(myTag, message)
    }

    fun error(message: String, t: Throwable) {
        if (DEBUG)
            Log.e(myTag, message, t)
    }


}
