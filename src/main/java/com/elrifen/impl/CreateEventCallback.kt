/*
 * Adapts Callback to a suspended coroutine; each outcome resumes the continuation with a Result,
 * so exactly one of the two may fire.
 */
package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CreateEventCallback(private val continuation: Continuation<Result>) : Callback {
    override fun onSuccess() {
        continuation.resume(Result.success())
    }

    override fun onError(error: Error) {
        continuation.resume(Result.failure(error))
    }
}
