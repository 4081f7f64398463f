/*
 * Classifies the device from the package manager's features and the UI mode. It stores the answer
 * in the client's shared DEVICE field rather than returning it.
 */
package com.elrifen.impl.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import com.elrifen.ElriFenClient
import com.elrifen.ElriFenClient.Companion.DeviceType

object DeviceUtil {
    /**
     * Sets ElriFenClient.DEVICE: Fire TV by Amazon's feature, Android TV by the television UI
     * mode or leanback, otherwise mobile.
     */
    fun detectDeviceType(context: Context) {
        val packageManager = context.packageManager
        // The service may be absent; a null manager skips the television check, and only leanback
        // can still select ANDROID_TV.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        ElriFenClient.DEVICE = when {
            // Fire TV is checked first, so a Fire TV that also reports television mode or leanback
            // still counts as FIRE_TV.
            packageManager.hasSystemFeature("amazon.hardware.fire_tv") -> DeviceType.FIRE_TV
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> DeviceType.ANDROID_TV
            else -> DeviceType.MOBILE
        }
    }
}
