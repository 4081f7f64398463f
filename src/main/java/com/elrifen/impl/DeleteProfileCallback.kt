/*
 * Resumes the waiting coroutine with a Result from this Callback's outcome; a continuation resumes
 * once, so only one method may be called.
 */
package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class DeleteProfileCallback(private val continuation: Continuation<Result>) : Callback {
    override fun onSuccess() {
        continuation.resume(Result.success())
    }
    
    override fun onError(error: Error) {
        continuation.resume(Result.failure(error))
    }
}
