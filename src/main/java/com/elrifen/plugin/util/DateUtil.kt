package com.elrifen.plugin.util

/**
 * 2012-01-01, the day that the scores count their days from, as PreferredHourListener does.
 */
internal const val REFERENCE_DATE = 1325372400196L
internal const val DAY_MS = 86400000L

/**
 * The day bucket of a score: whole days from the reference date to timeMillis. The half-time
 * data keeps the same day count beside its raw changes.
 */
fun getDays(useHalfTime: Boolean, timeMillis: Long): Int = ((timeMillis - REFERENCE_DATE) / DAY_MS).toInt()
