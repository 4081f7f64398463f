/*
 * On load, reads the content, HTML, CSS, URL and show-timer parameters and builds the page HTML.
 * On the UI thread it inflates a toaster layout over the activity's content and loads the web view
 * while the toaster is still invisible. After the show timer it reveals the toaster with a
 * bottom-up animation. The last toaster shown is kept, so the next load hides it and onDestroy
 * removes it.
 */
package com.elrifen.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.RelativeLayout
import com.elrifen.Plugin
import com.elrifen.R
import com.elrifen.plugin.base.HtmlView

class Toaster : HtmlView(), Plugin {

    /**
     * The toaster from the latest load; it is written on the UI thread.
     */
    private var toaster: View? = null

    override fun getPreloadProperties(): List<String> {
        return emptyList()
    }

    override fun onLoad() {
        log("onLoad")
        // Hides the toaster from an earlier load before a new one is built.
        toaster?.visibility = View.GONE
        val content = getParameterValue("content")
        val html = getParameterValue("html")
        val inlineCssValue = getParameterValue("inlineCss")
        val cssUrl = getParameterValue("cssUrl")
        val urlValue = getParameterValue("url")
        val showTimer = getParameterValue("showTimer")
        // Becomes the postDelayed delay in milliseconds before the toaster appears.
        val showTimerInt = getIntValue(showTimer, 2000)

        if (content == null) {
            log("content parameter is empty")
            return
        }

        val activity = elriFenClient.activity
        val htmlContent = constructHtml(html, content, inlineCssValue, cssUrl)
        log("Showing toaster")
        // Views are created on the UI thread; without an activity nothing is shown.
        activity?.runOnUiThread {
            toaster = showToaster(activity, urlValue, htmlContent, showTimerInt)
        }
    }

    /**
     * Must run on the UI thread because it inflates views and attaches them to the activity.
     */
    private fun showToaster(activity: Activity, url: String?, html: String?, showTimer: Int): View {
        log("SHOW TOASTER")

        val context: Context = activity.applicationContext
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toaster = inflater.inflate(R.layout.toaster, null)
        toaster.visibility = View.INVISIBLE
        val toasterHeight: View = toaster.findViewById(R.id.toaster_height)
        val layoutParams = toasterHeight.layoutParams
        // Sets the height of the toaster_height child to 400 pixels.
        layoutParams.height = 400
        toasterHeight.layoutParams = layoutParams

        val layout = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Attached full size on top of the activity's content; each call adds a new view.
        activity.addContentView(toaster, layout)
        val animation = AnimationUtils.loadAnimation(activity, R.anim.bottom_up)
        // Posting to the main looper runs the reveal on the UI thread; a showTimer of 2000 shows
        // it after two seconds.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(
            {
                toaster.visibility = View.VISIBLE
                toaster.startAnimation(animation)
            },
            showTimer.toLong()
        )

        // Looked up in this toaster, not the activity, which would find one left from an earlier
        // load first. The content loads while the toaster is still invisible.
        val webView: WebView = toaster.findViewById<View>(R.id.webView) as WebView
        setContentForWebview(webView, html, url)
        return toaster
    }

    override fun onDestroy() {
        // Removing the toaster touches views, so it is posted to the UI thread. One destroyed
        // within its show timer never appears, and later page views do not pile toasters up.
        val toaster = toaster ?: return
        elriFenClient.activity?.runOnUiThread { (toaster.parent as? ViewGroup)?.removeView(toaster) }
    }

}
