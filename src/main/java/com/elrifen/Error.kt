/*
 * A sealed set of error cases passed to Callback.onError, so a when over them can be exhaustive
 * without an else branch.
 */
package com.elrifen

/**
 * Error types that are reported to callbacks
 *
 */
sealed class Error {
    data object NoNetworkConnectionError : Error()
    /**
     * The cases from here on carry a message string that is part of their generated equals and
     * toString.
     */
    data class UnsupportedAndroidAPI(val message: String) : Error()
    data class InteractionRetrievalError(val message: String) : Error()
    data object AlreadyEnabled : Error()
    data object NotEnabled : Error()
    data class InvalidParameters(val message: String) : Error()
    data class InternalError(val message: String) : Error()
}
