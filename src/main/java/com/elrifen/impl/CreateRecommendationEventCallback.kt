/*
 * Converts Callback notifications into a Result for a suspended coroutine; only one notification
 * may arrive, since a continuation can be resumed once.
 */
package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CreateRecommendationEventCallback(private val continuation: Continuation<Result>) : Callback {
    override fun onSuccess() {
        continuation.resume(Result.success())
    }

    override fun onError(error: Error) {
        continuation.resume(Result.failure(error))
    }
}
