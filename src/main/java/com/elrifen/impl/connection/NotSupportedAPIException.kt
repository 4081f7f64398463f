package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenException

/**
 * In case the ElriFen server responds with a NOT_SUPPORTED API
 */
class NotSupportedAPIException : ElriFenException {
    /**
     * Creates a new NotSupportedAPIException
     */
    constructor() : super()

    /**
     * Creates a new NotSupportedAPIException
     *
     * @param msg the message
     */
    constructor(msg: String?) : super(msg)

    /**
     * Replaces a deserialized instance with a new NotSupportedAPIException.
     * @return a new NotSupportedAPIException
     */
    private fun readResolve(): Any {
        // The new instance has no message, so a deserialized exception loses its text.
        return NotSupportedAPIException()
    }
}
