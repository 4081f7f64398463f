/*
 * Receives the outcome of the Play install referrer connection: on OK it reads the referrer string
 * and stores it on the profile as referrerUrl, otherwise it logs the response code. Every setup
 * outcome ends the connection afterwards, and the disconnect callback does nothing.
 */
package com.elrifen.impl

import android.os.DeadObjectException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

internal class InstallReferrerListener(private val referrerClient: InstallReferrerClient,
                                       private val elriFenClient: ElriFenClientImpl) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> try {
                // Reading the details is a call across to the Play service, which can die
                // mid-call; that DeadObjectException is caught and logged.
                val referrerResponse: ReferrerDetails = referrerClient.installReferrer
                val referrerUrl: String = referrerResponse.installReferrer
                // An empty string means no referrer, so the profile is left unchanged.
                if(referrerUrl.isEmpty()) {
                    elriFenClient.LOG.info("Referrer URL is empty.")
                } else {
                    elriFenClient.profile.setValue("referrerUrl", referrerUrl)
                    elriFenClient.LOG.info("Referrer URL: $referrerUrl")
                }
            } catch (e: DeadObjectException) {
                elriFenClient.LOG.error("Install referrer DeadObjectException caught: Exception:", e)
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> elriFenClient.LOG.warn("Install referrer service disconnected.")
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> elriFenClient.LOG.warn("Install referrer service unavailable.")
            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> elriFenClient.LOG.warn("Install referrer developer error.")
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> elriFenClient.LOG.warn("Install referrer API not supported.")
            InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> elriFenClient.LOG.warn("Install referrer permission error.")
        }

        // Reached for every response code, including unlisted ones and the caught exception, so
        // the client is released once setup finishes.
        referrerClient.endConnection()
    }

    override fun onInstallReferrerServiceDisconnected() {
    }
}
