/*
 * Turns Callback completion into a resumed coroutine: success or failure becomes a Result, and
 * only one call may happen, since continuations resume once.
 */
package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CreateConversionEventCallback(private val continuation: Continuation<Result>) : Callback {
    override fun onSuccess() {
        continuation.resume(Result.success())
    }

    override fun onError(error: Error) {
        continuation.resume(Result.failure(error))
    }
}
