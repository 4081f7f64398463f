/*
 * Holds an operation's outcome; onSuccess and onFailure each run their action only for the
 * matching case and return this, so calls chain.
 */
package com.elrifen

data class Result(
        val success: Boolean,
        val error: Error? = null
) {
    inline fun onSuccess(action: () -> Unit): Result {
        if (success) {
            action()
        }
        return this
    }

    inline fun onFailure(action: (Error) -> Unit): Result {
        // Result(false, null) triggers neither handler.
        if (!success && error != null) {
            action(error)
        }
        return this
    }

    companion object {
        fun success(): Result {
            return Result(true, null)
        }

        fun failure(error: Error): Result {
            return Result(false, error)
        }
    }
}
