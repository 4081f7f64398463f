package com.elrifen.impl.connection

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * After a server error no request goes out until the backoff ends: the server's Retry-After when
 * it gives one, else a delay that doubles with each error in a row, up to MAX_BACKOFF_MS.
 */
class RequestBackoffPolicy {
    private var consecutiveErrors = 0
    private var backoffUntil = 0L

    @Synchronized
    fun isBackingOff(): Boolean = remainingBackoffMs() > 0

    @Synchronized
    fun remainingBackoffMs(): Long = max(0L, backoffUntil - System.currentTimeMillis())

    /**
     * @param retryAfterMs the server's Retry-After in milliseconds, or null
     */
    @Synchronized
    fun registerServerError(retryAfterMs: Long?) {
        consecutiveErrors++
        val delay = retryAfterMs ?: min(MAX_BACKOFF_MS, BASE_BACKOFF_MS shl min(consecutiveErrors - 1, 16))
        backoffUntil = System.currentTimeMillis() + delay
    }

    @Synchronized
    fun registerSuccess() {
        consecutiveErrors = 0
        backoffUntil = 0L
    }

    companion object {
        private const val BASE_BACKOFF_MS = 1000L
        private const val MAX_BACKOFF_MS = 60_000L

        /**
         * A Retry-After header in seconds or as an HTTP date, in milliseconds from now; null when
         * absent or unreadable.
         */
        fun parseRetryAfter(header: String?): Long? {
            val value = header?.trim()
            if (value.isNullOrEmpty()) return null
            value.toLongOrNull()?.let { return if (it >= 0) it * 1000 else null }
            return try {
                val date = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                max(0L, date.toInstant().toEpochMilli() - System.currentTimeMillis())
            } catch (e: Exception) {
                null
            }
        }
    }
}
