package com.elrifen.impl.util

object NumberUtil {
    /**
     * True unless the text is a whole number, so callers can parse it with toInt afterwards.
     */
    fun isNaN(value: String?): Boolean = value?.toIntOrNull() == null
}
