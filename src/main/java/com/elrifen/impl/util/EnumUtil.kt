package com.elrifen.impl.util

object EnumUtil {
    /**
     * The constant with exactly that name, or null.
     */
    fun <T : Enum<T>> getEnum(enumClass: Class<T>, name: String?): T? =
        enumClass.enumConstants?.firstOrNull { it.name == name }
}
