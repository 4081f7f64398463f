/*
 * Wraps a coroutine continuation as a Callback, resuming it with a success or failure Result;
 * calling both or twice would resume twice.
 */
package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CreateProfileCallback(private val continuation: Continuation<Result>) : Callback {
    override fun onSuccess() {
        continuation.resume(Result.success())
    }
    
    override fun onError(error: Error) {
        continuation.resume(Result.failure(error))
    }
}
