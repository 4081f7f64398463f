package com.elrifen

/**
 * Callback function that is executed after an asynchronous action is done (success or error)
 */
interface Callback {

    fun onSuccess()

    /**
     * Error is sealed, so a when over it can be exhaustive.
     */
    fun onError(error: Error)
}
