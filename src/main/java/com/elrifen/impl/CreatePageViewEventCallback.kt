/*
 * Resumes a waiting coroutine with Result.success or Result.failure from Callback; only one method
 * may be called, as a continuation resumes once.
 */
package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CreatePageViewEventCallback(private val continuation: Continuation<Result>) : Callback {
    override fun onSuccess() {
        continuation.resume(Result.success())
    }

    override fun onError(error: Error) {
        continuation.resume(Result.failure(error))
    }
}
