/*
 * Adapts Callback to a suspended coroutine, resuming it with a success or failure Result; only one
 * outcome may be reported per continuation.
 */
package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UpdateProfileCallback(private val continuation: Continuation<Result>) : Callback {
    override fun onSuccess() {
        continuation.resume(Result.success())
    }

    override fun onError(error: Error) {
        continuation.resume(Result.failure(error))
    }
}
