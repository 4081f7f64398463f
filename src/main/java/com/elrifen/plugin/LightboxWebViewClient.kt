package com.elrifen.plugin

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the lightbox's dialog once its content has loaded, unless the plugin was destroyed or the
 * activity is finishing by then.
 */
class LightboxWebViewClient(private val dialog: Dialog, private val activity: Activity) : WebViewClient() {
    private var isDestroyed = false

    fun setIsDestroyed(isDestroyed: Boolean) {
        this.isDestroyed = isDestroyed
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (!isDestroyed && !activity.isFinishing && !dialog.isShowing) {
            dialog.show()
        }
    }
}
