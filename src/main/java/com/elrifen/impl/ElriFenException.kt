/*
 * Open exception base, built with or without a message.
 */
package com.elrifen.impl

open class ElriFenException: Exception{

    constructor(): super ()

    constructor(msg:String?): super(msg)


}
