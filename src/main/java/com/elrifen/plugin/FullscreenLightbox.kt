/*
 * Builds a fullscreen dialog whose WebView holds HTML assembled from the plugin's parameters, with
 * optional side margins, a close icon and an optional auto-hide timer. init records the client's
 * activity, and onLoad builds the dialog only if the client's current activity is still that same
 * one. The dialog is built on the UI thread and kept in a field. dismissDialog is the single
 * teardown path, used by the close icon, the underlay, the timer and onDestroy. All of them share
 * the dialog and webView fields, which it clears.
 */
package com.elrifen.plugin

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.R
import com.elrifen.plugin.base.HtmlView

class FullscreenLightbox : HtmlView(), Plugin {
    
    private var dialog: Dialog? = null
    private var webView: WebView? = null
    private var lightboxWebViewClient: LightboxWebViewClient? = null
    private var activity: Activity? = null

    private fun showDialog(
            activity: Activity,
            url: String?,
            contentHtml: String,
            margins: Int,
            iconUrl: String?
    ): Dialog {
        val dialog = Dialog(activity, R.style.dialogFadeIn)
        dialog.setContentView(R.layout.lightbox)

        // Margins are a per-side percentage, so the range stops at 49 to keep left plus right
        // below the full width. For example, a 1080-pixel-wide screen with margins 10 gives 108
        // pixels on every side; any other value keeps the layout's own sizing.
        if (margins in 1..49) {
            val displaymetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
            // margins is a percentage of the screen width
            val padding = displaymetrics.widthPixels * margins / 100
            val wrapper = dialog.findViewById<View>(R.id.wrapper) as LinearLayout
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            params.setMargins(padding, padding, padding, padding)
            wrapper.layoutParams = params
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val webView = dialog.findViewById<View>(R.id.webView) as WebView
        this.webView = webView
        if (webView != null) {
            setContentForWebview(webView, contentHtml, url)
            // The client is also kept in a field so onDestroy can flag it as destroyed.
            webView.webViewClient = LightboxWebViewClient(dialog, activity).also { lightboxWebViewClient = it }
        }

        val closeIcon = dialog.findViewById<View>(R.id.closeIcon) as ImageView
        if (iconUrl != null && "" != iconUrl) {
            startImageDownload(closeIcon, iconUrl)
        }

        // The close icon and the surrounding underlay both close the lightbox through the same
        // teardown.
        closeIcon.setOnClickListener { dismissDialog() }

        val underlay = dialog.findViewById<View>(R.id.underlay) as LinearLayout
        underlay.setOnClickListener { dismissDialog() }

        return dialog
    }

    /**
     * The null check makes repeat calls no-ops, for example when the hide timer fires after the
     * user already closed the dialog. Loading is stopped before dismissal, and both fields are
     * cleared.
     */
    private fun dismissDialog() {
        if (dialog != null) {
            if (webView != null) {
                webView!!.stopLoading()
                webView = null
            }
            dialog!!.dismiss()
            dialog = null
        }
    }
    
    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        super.init(client, interactionContext)
        // Captured here so onLoad can tell whether the activity has changed since initialisation.
        this.activity = client.activity
    }

    override fun onLoad() {
        val content: String? = getParameterValue("content")
        val html: String? = getParameterValue("html")
        val inlineCss: String? = getParameterValue("inlineCss")
        val cssUrl: String? = getParameterValue("cssUrl")
        val iconUrl: String? = getParameterValue("iconUrl")
        val url: String? = getParameterValue("url")
        val margins = getIntValue(getParameterValue("margins"))
        val hideTimer = getIntValue(getParameterValue("hideTimer"))
        
        // Without content nothing is built; the other parameters may be null.
        if (content == null) {
            log("content parameter is empty")
            return
        }
        
        val activity = elriFenClient.activity
        // If the client's activity differs from the one captured in init, onLoad does nothing.
        if (activity == this.activity) {

            val htmlContent = constructHtml(html, content, inlineCss, cssUrl)
            log("Showing lightbox with margin $margins")

            if (activity != null) {
                activity.runOnUiThread {
                    dialog = showDialog(activity, url, htmlContent, margins, iconUrl)
                    if (hideTimer > 0) {
                        // The Handler is created inside runOnUiThread, so the delayed dismissal
                        // also runs on the UI thread, after hideTimer milliseconds.
                        val handler = Handler()
                        handler.postDelayed({
                            dismissDialog()
                        }, hideTimer.toLong())
                    }
                }
            }
            
        }
    }

    override fun onDestroy() {
        // The client is flagged first, so it can see the destroyed state before the dialog is torn
        // down.
        if (lightboxWebViewClient != null) {
            lightboxWebViewClient!!.setIsDestroyed(true)
        }
        val activity = elriFenClient.activity
        if (activity != null) {
            // Dismissal goes through runOnUiThread because the dialog and WebView must be touched
            // on the UI thread.
            activity.runOnUiThread { dismissDialog() }
        }
    }

    /**
     * This plugin needs no profile properties preloaded.
     */
    override fun getPreloadProperties(): List<String> {
        return listOf()
    }
}
