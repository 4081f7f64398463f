package com.elrifen.impl.util

import com.elrifen.plugin.util.Constants

object ScreenUtil {
    /**
     * The "screenName" property when it is a non-empty String, else null.
     */
    fun getScreenNameFromProperties(properties: Map<String, *>): String? =
        (properties[Constants.SCREEN_NAME] as? String)?.takeIf { it.isNotEmpty() }
}
