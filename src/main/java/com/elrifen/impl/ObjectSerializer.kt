/*
 * Writes a Serializable value to a stream or to an app-private file with Java object
 * serialization, and reads it back. The file overloads open the file and pass it to the stream
 * overloads, and use closes every stream afterwards.
 */
package com.elrifen.impl

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.io.Serializable

/**
 * Object serializer.
 */
class ObjectSerializer<T : Serializable> {

    @Throws(IOException::class)
    fun save(value: T, filename: String?, context: Context): Unit = context.openFileOutput(filename, Context.MODE_PRIVATE).use {
        save(value, it)
    }

    @Throws(IOException::class)
    fun save(value: T, outputStream: OutputStream?): Unit = ObjectOutputStream(outputStream).use {
        it.writeObject(value)
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun restore(filename: String, context: Context): T? {
        val file = File(context.filesDir, filename)
        // A missing or unreadable file gives null instead of throwing.
        return if (!file.canRead()) {
            null
        } else file.inputStream().use {
            restore(it)
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class, ClassNotFoundException::class)
    fun restore(inputStream: InputStream?): T = ObjectInputStream(inputStream).use {
        // The cast is unchecked, so an object of another type fails only later, where it is used.
        it.readObject() as T
    }
}
