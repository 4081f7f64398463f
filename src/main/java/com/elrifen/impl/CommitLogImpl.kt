/*
 * Collects pending property changes, per-interaction event counts and timeline events in memory,
 * and saves them to and restores them from a file through ObjectSerializer. Each mutator marks the
 * log dirty, and save writes only when something changed since the last check.
 * getPropertyCommitEntries builds one ordered list of operations per property from two maps: the
 * SET or ADD entry and the increment lists. mergeCommitLog replays another log through the same
 * mutators and then empties it. clearLog empties this log when a flush succeeds, or after repeated
 * failures.
 */
package com.elrifen.impl

import android.content.Context

import com.elrifen.impl.ElriFenClientImpl.EventType
import com.elrifen.impl.configuration.Logger

import java.io.ObjectInputStream
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CommitLogImpl : Serializable {
    companion object {
        private val LOG = Logger.getInstance("BC_COMMITLOG")
        private const val serialVersionUID = 7749538940790914097L

        /**
         * A failed or null restore is logged and replaced by a new empty log, so callers get a
         * usable instance either way; no exception leaves this method.
         */
        fun createCommitLog(commitLogFileName: String, context: Context): CommitLogImpl {
            try {
                val commitLog = ObjectSerializer<CommitLogImpl>().restore(commitLogFileName, context)
                if (commitLog != null) {
                    LOG.info("Restored commitLog: ${commitLog.size}")
                    return commitLog
                }
            } catch (e: Exception) {
                LOG.error("Failed to restore commitlog: ", e)
            }
            return CommitLogImpl()
        }
    }

    /**
     * One property operation with its values kept in insertion order; getValues hands out a copy,
     * so edits to the returned set only reach the entry through setValues.
     */
    class PropertyCommitEntryImpl(val type: OperationType, values: MutableSet<String>?) : Serializable {
        /**
         * Declared nullable and read with ?., so if it is null after deserialization, getValues
         * returns an empty set and setValues does nothing.
         */
        private val myValues: MutableSet<String>? = LinkedHashSet()

        init {
            if (values != null) {
                myValues?.addAll(values)
            }
        }

        companion object {
            private const val serialVersionUID = 669596162664021612L
        }

        @Synchronized
        fun getValues(): MutableSet<String> {
            if (myValues != null) {
                return LinkedHashSet(myValues)
            }
            return LinkedHashSet()
        }

        @Synchronized
        fun setValues(values: MutableSet<String>) {
            myValues?.clear()
            myValues?.addAll(values)
        }

    }

    /**
     * A single timeline event: its type string plus a copy of the given properties; getProperties
     * returns another copy, so callers cannot change the stored map.
     */
    class TimelineCommitEntryImpl(eventType: String, properties: MutableMap<String, Any?>?) : Serializable {
        private val myEventType: String = eventType
        private val myProperties: MutableMap<String, Any?>? = HashMap<String, Any?>()

        init {
            if (properties != null) myProperties?.putAll(properties)
        }

        companion object {
            private const val serialVersionUID = 133396162664021613L
        }

        @Synchronized
        fun getEventType(): String {
            return myEventType
        }

        @Synchronized
        fun getProperties(): MutableMap<String, Any?> {
            if (myProperties != null) {
                return HashMap(myProperties)
            }
            return LinkedHashMap()
        }

        @Synchronized
        fun setProperties(properties: MutableMap<String, Any?>) {
            myProperties?.clear()
            myProperties?.putAll(properties)
        }

    }

    /**
     * Per-type occurrence counts for one interaction id, starting at 1 for the type given to the
     * constructor.
     */
    class EventCommitEntryImpl(eventType: EventType) : Serializable {
        private val myEventCountMap: MutableMap<EventType, Int>? =
            ConcurrentHashMap<EventType, Int>().apply { put(eventType, 1) }

        companion object {
            private const val serialVersionUID = 133396162664021612L
        }

        @Synchronized
        fun getEventCountMap(): Map<EventType, Int> {
            if (myEventCountMap != null) {
                return HashMap(myEventCountMap)
            }
            return LinkedHashMap()
        }

        @Synchronized
        fun getCount(eventType: EventType): Int {
            return myEventCountMap?.get(eventType) ?: 0
        }

        /**
         * Example: a count of 1 plus an amount of 3 gives 4; a type not yet present starts at the
         * amount itself. The read and the write happen under the same lock.
         */
        @Synchronized
        fun incrementCount(eventType: EventType, amount: Int) {
            val value = myEventCountMap?.get(eventType)
            if (value == null) {
                myEventCountMap?.set(eventType, amount)
            } else {
                myEventCountMap?.set(eventType, value + amount)
            }
        }
    }

    enum class OperationType {
        ADD, SET, INCREMENT
    }

    /**
     * Keyed by interaction id; each value holds the counts for every event type recorded for that
     * id.
     */
    private val myEventEntries: MutableMap<String, EventCommitEntryImpl> = ConcurrentHashMap()
    /**
     * At most one SET or ADD entry per property id; a later SET replaces it, and a later ADD
     * merges into it.
     */
    private val myPropertyEntries: MutableMap<String, PropertyCommitEntryImpl> = ConcurrentHashMap()
    /**
     * INCREMENT entries per property id in call order; nullable because readObject has to handle
     * data in which it is missing.
     */
    private var myIncrementPropertyEntries: MutableMap<String, MutableList<PropertyCommitEntryImpl>>? =
        ConcurrentHashMap()
    private var myTimelineEventEntries: MutableList<TimelineCommitEntryImpl>? =
        CopyOnWriteArrayList()

    /**
     * Transient, so a restored log starts clean and is not written again until something changes.
     */
    @Transient
    private var myShouldPersist = false

    // Collections that were not present in the serialized data are initialized empty
    private fun readObject(stream: ObjectInputStream) {
        stream.defaultReadObject()
        if (myIncrementPropertyEntries == null) {
            myIncrementPropertyEntries = HashMap()
        }
        if (myTimelineEventEntries == null) {
            myTimelineEventEntries = CopyOnWriteArrayList<TimelineCommitEntryImpl>()
        }
    }

    /**
     * Also transient, so consecutive failures are counted again from zero after a restore.
     */
    @Transient
    private var flushErrorCount = 0

    @Synchronized
    private fun setLastUpdate() {
        myShouldPersist = true
    }

    /**
     * Each call appends a separate INCREMENT entry rather than combining it with earlier ones;
     * duplicate values within one call collapse in the set. Empty ids, null values or a missing
     * map return without marking the log dirty.
     */
    @Synchronized
    private fun incrementProperties(propertyIdentifier: String, values: Collection<String>?) {
        if (propertyIdentifier.isEmpty()) return
        if (values == null) return
        val entries = myIncrementPropertyEntries ?: return

        var entryList = entries[propertyIdentifier]
        if (entryList == null) {
            entryList = ArrayList()
            entries[propertyIdentifier] = entryList
        }

        entryList.add(PropertyCommitEntryImpl(OperationType.INCREMENT, LinkedHashSet(values)))
        setLastUpdate()
    }


    /**
     * An existing entry adds amount to its count. A new entry starts at 1 and adds amount minus 1,
     * so amount 3 gives 1 + 2 = 3, and any amount below 2 leaves the new count at 1.
     */
    @Synchronized
    private fun updateEvent(
        eventType: EventType,
        interactionId: String,
        amount: Int
    ) {
        myEventEntries[interactionId]?.let {
            it.incrementCount(eventType, amount)
        } ?: run {
            val entry = EventCommitEntryImpl(eventType)
            if (amount > 1) {
                entry.incrementCount(eventType, amount - 1)
            }
            myEventEntries[interactionId] = entry
        }
        setLastUpdate()
    }

    @Synchronized
    private fun updateTimeline(eventType: String, properties: MutableMap<String, Any?>) {
        myTimelineEventEntries?.let {
            it.add(TimelineCommitEntryImpl(eventType, properties))
            setLastUpdate()
        }
    }

    /**
     * Counts property ids rather than operations. Example: one property with a SET and two
     * increments, one interaction and two timeline events give 1 + 1 + 2 = 4.
     */
    val size: Int
        @Synchronized
        get() = getPropertyCommitEntries().size + myEventEntries.size + (myTimelineEventEntries?.size
            ?: 0)

    /**
     * True only when all three collections are empty and the timeline list exists.
     */
    val isEmpty: Boolean
        @Synchronized
        get() {
            val timelineEntries = myTimelineEventEntries
            return getPropertyCommitEntries().isEmpty() && myEventEntries.isEmpty() &&
                timelineEntries != null && timelineEntries.isEmpty()
        }

    @Synchronized
    fun getPropertyCommitEntries(): MutableMap<String, MutableList<PropertyCommitEntryImpl>> {
        val commitEntries = HashMap<String, MutableList<PropertyCommitEntryImpl>>()
        // The lists are copied, so callers cannot change the stored lists. A property's SET or ADD
        // entry comes before its increment entries, as a SET drops the increments made before it.
        myIncrementPropertyEntries!!.forEach { (propertyId, entries) ->
            commitEntries[propertyId] = ArrayList(entries)
        }

        myPropertyEntries.entries.forEach { (propertyId, propEntry) ->
            val entries = commitEntries[propertyId]
            if (entries != null && entries.isNotEmpty()) {
                // Example: SET{a} with increments [i1, i2] becomes [SET{a}, i1, i2]; a property
                // with only an ADD entry gets a one-element list.
                entries.add(0, propEntry)
            } else {
                commitEntries[propertyId] = mutableListOf(propEntry)
            }
        }

        return commitEntries
    }

    @Synchronized
    fun getEventCommitEntries(): Map<String, EventCommitEntryImpl> {
        return HashMap(myEventEntries)
    }

    @Synchronized
    fun getTimelineCommitEntries(): MutableList<TimelineCommitEntryImpl> {
        return CopyOnWriteArrayList(myTimelineEventEntries)
    }

    /**
     * Replaces any SET or ADD entry and discards the property's pending increments, so a SET
     * supersedes what came before it. The values go into a HashSet, so their order is not kept.
     */
    @Synchronized
    fun setProperties(propertyIdentifier: String, values: Collection<String>?) {
        if (propertyIdentifier.isEmpty()) return
        if (values == null) return

        myPropertyEntries[propertyIdentifier] = PropertyCommitEntryImpl(OperationType.SET, HashSet(values))
        myIncrementPropertyEntries?.remove(propertyIdentifier)
        setLastUpdate()
    }

    /**
     * Merging into an existing entry keeps that entry's type. Example: SET{a} followed by
     * addProperties{b} stays a SET with {a, b}. Increments are left untouched.
     */
    @Synchronized
    fun addProperties(
        propertyIdentifier: String,
        values: Collection<String>?
    ) {
        if (propertyIdentifier.isEmpty()) return
        if (values == null) return

        myPropertyEntries[propertyIdentifier]?.run {
            val currentValues = getValues()
            currentValues.addAll(values)
            setValues(currentValues)
        } ?: run {
            myPropertyEntries[propertyIdentifier] = PropertyCommitEntryImpl(OperationType.ADD, HashSet(values))
        }

        setLastUpdate()
    }

    /**
     * Records a single value as one INCREMENT entry.
     */
    @Synchronized
    fun incrementProperty(propertyIdentifier: String, value: String?) {
        if (propertyIdentifier.isEmpty()) return
        if (value == null) return
        incrementProperties(propertyIdentifier, setOf(value))
    }

    /**
     * Counts one occurrence of eventType for this interaction; a null type or an empty id is
     * ignored.
     */
    @Synchronized
    fun createEvent(eventType: EventType?, interactionId: String) {
        if (eventType == null) return
        if (interactionId.isEmpty()) return
        updateEvent(eventType, interactionId, 1)
        setLastUpdate()
    }

    /**
     * Nothing is validated here; the event is appended only if the timeline list exists.
     */
    @Synchronized
    fun createTimelineEvent(eventType: String, parameters: MutableMap<String, Any?>) {
        updateTimeline(eventType, parameters)
    }

    // After more than 3 consecutive failed flushes the pending entries are dropped
    @Synchronized
    fun clearLog(success: Boolean, elriFenClientImpl: ElriFenClientImpl) {
        if (success) {
            clear()
            flushErrorCount = 0
        } else {
            flushErrorCount++
            elriFenClientImpl.zoneId = null
            // Starting from 0, failures one to three keep the entries, and the fourth consecutive
            // failure drops them and resets the counter.
            if (flushErrorCount > 3) {
                LOG.warn("Resetting request commitlog $flushErrorCount")
                clear()
                flushErrorCount = 0
            }
        }
    }

    /**
     * Marks the log dirty so the next save writes the emptied state to the file.
     */
    @Synchronized
    fun clear() {
        myPropertyEntries.clear()
        myEventEntries.clear()
        myIncrementPropertyEntries?.clear()
        myTimelineEventEntries?.clear()
        setLastUpdate()
    }

    /**
     * Replays the other log in getPropertyCommitEntries order, so its SET lands first and discards
     * this log's earlier increments before its own increments are appended. A failing entry is
     * logged and skipped while the rest continue.
     */
    private fun mergePropertyEntries(from: CommitLogImpl) {
        val propertyCommitEntries: Map<String, List<PropertyCommitEntryImpl>> = from.getPropertyCommitEntries()

        for ((propertyId, propertyCommitEntry) in propertyCommitEntries) {
            for (propEntry in propertyCommitEntry) {
                try {
                    if (propEntry.type != null) {
                        if (propEntry.type == OperationType.SET) {
                            setProperties(propertyId, propEntry.getValues())
                        } else if (propEntry.type == OperationType.ADD) {
                            addProperties(propertyId, propEntry.getValues())
                        } else if (propEntry.type == OperationType.INCREMENT) {
                            incrementProperties(propertyId, propEntry.getValues())
                        }
                    }
                } catch (e: Exception) {
                    LOG.error("Failed to merge property entry: ", e)
                }
            }
        }
    }

    private fun mergeEventEntries(from: CommitLogImpl) {
        val eventCommitEntries: Map<String, EventCommitEntryImpl> = from.getEventCommitEntries()

        // Counts are added per interaction id and type. Example: 2 here plus 3 from the source
        // gives 5; types missing here start at the source's count.
        for ((interactionId, eventCommitEntry) in eventCommitEntries) {
            try {
                val eventCountMap = eventCommitEntry.getEventCountMap()

                for ((eventType, value) in eventCountMap) {
                    updateEvent(eventType, interactionId, value)
                }
            } catch (e: Exception) {
                LOG.error("Failed to merge event entry: ", e)
            }
        }
    }

    /**
     * Source events are appended after this log's own events, in source order. A single try wraps
     * the loop, so an exception skips the remaining timeline entries.
     */
    private fun mergeTimelineEntries(from: CommitLogImpl) {
        try {
            from.getTimelineCommitEntries().forEach {
                updateTimeline(it.getEventType(), it.getProperties())
            }
        } catch (e: Exception) {
            LOG.error("Failed to merge timeline entries: ", e)
        }
    }

    /**
     * Not synchronized as a whole; each step takes the locks itself. An empty source is left as it
     * is, and a non-empty one is cleared even if some of its entries failed to merge.
     */
    fun mergeCommitLog(commitLog: CommitLogImpl) {
        if (commitLog.isEmpty) return
        mergePropertyEntries(commitLog)
        mergeEventEntries(commitLog)
        mergeTimelineEntries(commitLog)
        commitLog.clear()
    }

    /**
     * Reads and resets the dirty flag in one locked step, so only one caller sees true for a given
     * change.
     */
    @Synchronized
    fun shouldPersist(): Boolean {
        val shouldPersist = myShouldPersist
        myShouldPersist = false
        return shouldPersist
    }

    @Synchronized
    fun save(context: Context, fileName: String) {
        // The flag is cleared before the write and set again when the write fails, so the next
        // save tries again.
        if (!shouldPersist()) return
        try {
            ObjectSerializer<CommitLogImpl>().save(this, fileName, context)
            LOG.info("Saved CommitLog: $size")
        } catch (e: Exception) {
            LOG.error("Saved CommitLog failed: ", e)
            setLastUpdate()

        }
    }
}
