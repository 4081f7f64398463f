package com.elrifen.plugin.base

import android.graphics.BitmapFactory
import android.webkit.WebView
import android.widget.ImageView
import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.Logger
import java.net.URL
import kotlinx.coroutines.launch

/**
 * Base of the plugins that show HTML content in a web view.
 */
abstract class HtmlView {
    private val LOG = Logger.getInstance("BC_HTML_VIEW")

    protected lateinit var elriFenClient: ElriFenClient
    protected lateinit var context: InteractionContext

    open fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        elriFenClient = client
        context = interactionContext
    }

    /**
     * The first value of the interaction parameter, or null.
     */
    protected fun getParameterValue(id: String): String? = context.parameters[id]?.firstOrNull()

    protected fun getIntValue(value: String?, defaultValue: Int = 0): Int = value?.trim()?.toIntOrNull() ?: defaultValue

    protected fun log(message: String) {
        LOG.info("${javaClass.simpleName}: $message")
    }

    /**
     * A page with the style sheet and inline CSS in its head and the content, then the html, in
     * its body.
     */
    protected fun constructHtml(html: String?, content: String, inlineCss: String?, cssUrl: String?): String {
        val head = StringBuilder("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        if (!cssUrl.isNullOrEmpty()) head.append("<link rel=\"stylesheet\" href=\"").append(cssUrl).append("\">")
        if (!inlineCss.isNullOrEmpty()) head.append("<style>").append(inlineCss).append("</style>")
        return "<html><head>$head</head><body>$content${html ?: ""}</body></html>"
    }

    /**
     * Loads the html with the url as its base, so relative links resolve against it.
     */
    protected fun setContentForWebview(webView: WebView, html: String?, url: String?) {
        webView.settings.javaScriptEnabled = true
        webView.loadDataWithBaseURL(url, html ?: "", "text/html", "UTF-8", null)
    }

    /**
     * Downloads the image in the client's scope and shows it once it has arrived.
     */
    protected fun startImageDownload(imageView: ImageView, url: String) {
        (elriFenClient as ElriFenClientImpl).scope.launch {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) imageView.post { imageView.setImageBitmap(bitmap) }
            } catch (e: Exception) {
                LOG.error("Unable to download image: $url", e)
            }
        }
    }
}
