/*
 * Keeps a profile of string property sets keyed by identifier, plus per-identifier label maps and
 * a domain group, and stores it with Java serialization. Every mutator is synchronized on the
 * instance and raises a dirty flag through setLastUpdate. save consumes that flag through
 * shouldPersist, writes only when it was set, and raises it again if the write throws. createCache
 * restores a saved instance or falls back to an empty one.
 */
package com.elrifen.impl

import android.content.Context
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.util.ProfileHash
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

class CacheImpl : java.io.Serializable {

    /**
     * Values are the LinkedHashSets built in setProperties, so each identifier holds distinct
     * strings in first-seen order, and addProperties can append to them in place.
     */
    private val myProperties = ConcurrentHashMap<String, MutableCollection<String>>()
    private val myPropertyLabels = ConcurrentHashMap<String, Map<String, String>>()
    private var myDomainGroup: String? = null

    /**
     * Transient, so a restored cache starts with the flag false and is not rewritten until
     * something changes.
     */
    @Transient
    private var myShouldPersist: Boolean = false

    // Expose profile hash
    val hash: String
        /**
         * Computed from the live property map only, so label and domain group changes do not alter
         * it.
         */
        @Synchronized get() = ProfileHash.getHash(myProperties)

    var propertyLabels: Map<String, Map<String, String>>?
        @Synchronized get() {
            // Returns a copy, so this getter never yields null even though the type allows it.
            return HashMap(this.myPropertyLabels)
        }
        @Synchronized set(propertyLabels) {
            this.myPropertyLabels.clear()
            if (propertyLabels != null) {
                this.myPropertyLabels.putAll(propertyLabels)
            }

            setLastUpdate()
        }

    var domainGroup: String?
        @Synchronized get() = myDomainGroup
        @Synchronized set(domainGroup) {
            myDomainGroup = domainGroup
            setLastUpdate()

        }

    @Synchronized
    private fun setLastUpdate() {
        myShouldPersist = true
    }

    val properties : Map<String, Collection<String>>
        @Synchronized get() {
            // The outer map is copied, but the inner collections are the cache's own sets, so
            // changes made through them do not raise the dirty flag.
            return HashMap(myProperties)
        }
    @Synchronized fun isEmpty() : Boolean {
        // The domain group is not considered, so a cache holding only a domain group still reports
        // empty.
        return myProperties.isEmpty() && myPropertyLabels.isEmpty()
    }

    @Synchronized
    fun addProperties( propertyIdentifier: String, values: Collection<String>?) {
        if (propertyIdentifier.isEmpty()) {
            // we need a valid identifier
            return
        }
        if (values == null) {
            // we need values
            return
        }

        val data = myProperties[propertyIdentifier]

        // Example: with "a" -> {x, y}, adding [y, z] gives {x, y, z}; an unknown identifier goes
        // to setProperties, which creates a new set.
        if (data != null) {
            data.addAll(values)
            setLastUpdate()
        } else {
            setProperties(propertyIdentifier, values)
        }
    }

    @Synchronized fun removeProperty(propertyIdentifier : String) {
        if (propertyIdentifier.isEmpty()) {
            // we need a valid identifier
            return
        }

        myProperties.remove(propertyIdentifier)
        setLastUpdate()

    }

    @Synchronized
    fun setProperties( propertyIdentifier: String, values: Collection<String>?) {
        if (propertyIdentifier.isEmpty()) {
            // we need a valid identifier
            return
        }
        if (values == null) {
            // we need values
            return
        }

        // Replaces any existing set, and duplicates collapse: [x, x, y] is stored as {x, y}.
        this.myProperties[propertyIdentifier] = LinkedHashSet(values)

        setLastUpdate()

    }

    @Synchronized
    fun clearProperties() {
        myProperties.clear()
        setLastUpdate()
    }

    @Synchronized fun shouldPersist(): Boolean {
        // Read-and-clear: a second call with no change in between returns false.
        val result = myShouldPersist
        myShouldPersist = false
        return result
    }

    @Synchronized fun save(context : Context, fileName : String?) {
        // This call already clears the dirty flag, so a save with nothing changed returns without
        // writing.
        if (!shouldPersist()) {
            return
        }

        myShouldPersist = false

        // Attempt to save whatever it is that needs saved
        try {
            val serializer= ObjectSerializer<CacheImpl>()
            serializer.save(this, fileName, context)
            LOG.info("Saved cache ")

            return
        } catch(e : Exception) {
            LOG.error("Saved CommitLog failed: ", e)
            // Still dirty, so the next save tries again.
            setLastUpdate()
            return

        }

    }



    companion object {
        /**
         * Java serialization checks this against saved files, so a different value makes earlier
         * saves fail to restore.
         */
        private val serialVersionUID = 5174093829917069704L
        private val LOG = Logger.getInstance("BC_CACHE")

        /**
         * Restores the cache from a persisted file
         *
         * @param filename name of the persisted file
         * @param context Android context, used within persist
         * @return Restored cache, or a new one (if it could not be restored)
         */
        fun createCache(filename : String, context: Context): CacheImpl {
            // Attempt to restore cache from serialized file
            try {
                val serializer= ObjectSerializer<CacheImpl>()
                val cache = serializer.restore(filename, context)
                if (cache != null) {
                    // The logged count is the number of property identifiers, not the number of
                    // values.
                    LOG.info(StringBuilder("Restored cache: (").append(cache.properties.size)
                            .append(')').toString())
                    return cache
                }
            } catch (e: Exception) {
                LOG.error("Failed to restore cache: ", e)
            }

            return CacheImpl()
        }
    }

}
