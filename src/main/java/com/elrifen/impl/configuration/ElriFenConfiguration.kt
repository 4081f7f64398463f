/*
 * Holds the settings an ElriFen client is built with: an Android Application, a host name, an
 * optional app ID override, a debug flag and simulator credentials. Values are gathered through
 * Builder's chained setters, and build then supplies the Application.
 */
package com.elrifen.impl.configuration

import android.app.Application

/**
 * The constructor is private, so Builder.build is the only way to create an instance; the fields
 * other than application stay var and can still be changed afterwards.
 */
class ElriFenConfiguration private constructor(
    val application: Application,
    var hostName: String,
    var appID: String = "",
    var isDebugMode: Boolean,
    var simulatorUsername: String = "",
    var simulatorMobileSessionId: String = ""
) {

    class Builder {
        private var hostName: String = ""
        private var appID: String = ""
        private var isDebugMode: Boolean = false
        private var simulatorUsername: String = ""
        private var simulatorMobileSessionId: String = ""

        fun setHostName(hostName: String): Builder {
            this.hostName = hostName
            return this
        }

        fun setOverrideAppId(appID: String): Builder {
            this.appID = appID
            return this
        }

        fun setDebugMode(isDebugMode: Boolean): Builder {
            this.isDebugMode = isDebugMode
            return this
        }

        /**
         * Username and session ID are always set together; if this is never called, both stay
         * empty strings.
         */
        fun setSimulatorData(simulatorUsername: String, simulatorMobileSessionId: String): Builder {
            this.simulatorUsername = simulatorUsername
            this.simulatorMobileSessionId = simulatorMobileSessionId
            return this
        }

        /**
         * Passes every collected value through, so the constructor's own defaults are never used
         * here; each call returns a new configuration.
         */
        fun build(application: Application): ElriFenConfiguration {
            return ElriFenConfiguration(
                application,
                hostName,
                appID,
                isDebugMode,
                simulatorUsername,
                simulatorMobileSessionId
            )
        }
    }

}
