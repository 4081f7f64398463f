/*
 * Exercises CommitLogImpl directly. The tests cover how property operations merge, how event
 * counts add up across logs and the order in which FlushCommitLogTask turns a request log and a
 * commit log into commands. They also cover how repeated failed clears drop the log, and how the
 * log and the cache are saved and restored. The entries and commands helpers turn logs into plain
 * pairs and strings, so that assertions compare values.
 */
package com.elrifen.impl

import com.elrifen.impl.CommitLogImpl.OperationType
import com.elrifen.impl.ElriFenClientImpl.EventType
import com.elrifen.impl.tasks.FlushCommitLogTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommitLogTest {

    /**
     * Each operation on the property as a type-to-values pair, or an empty list when the property
     * has none.
     */
    private fun CommitLogImpl.entries(property: String) =
        getPropertyCommitEntries()[property].orEmpty().map { it.type to it.getValues() }

    /** Each command as "method params". */
    private fun commands(requestLog: CommitLogImpl, commitLog: CommitLogImpl) =
        FlushCommitLogTask().getFlushCommands(requestLog, commitLog).map {
            // Each command's JSON is parsed to read its method and params.
            val command = JSONObject(it.toJson())
            command.getString("method") + " " + command.get("params")
        }

    @Test
    fun propertyOperationsMerge() {
        val log = CommitLogImpl()
        log.setProperties("colour", listOf("red"))
        log.addProperties("colour", listOf("blue"))
        // A later add is folded into the earlier SET, which then holds both values.
        assertEquals(listOf(OperationType.SET to setOf("red", "blue")), log.entries("colour"))

        log.addProperties("tags", listOf("a"))
        log.setProperties("tags", listOf("b"))
        // A SET replaces the add that came before it.
        assertEquals(listOf(OperationType.SET to setOf("b")), log.entries("tags"))

        log.incrementProperty("count", "2")
        log.incrementProperty("count", "3")
        // Increments stay separate entries instead of being summed.
        assertEquals(listOf(OperationType.INCREMENT to setOf("2"), OperationType.INCREMENT to setOf("3")), log.entries("count"))
        // Four entries across three properties give a size of 3, so size counts properties here,
        // not operations.
        assertEquals(3, log.size)
        log.setProperties("count", listOf("9"))
        // A SET replaces all earlier increments on the property.
        assertEquals(listOf(OperationType.SET to setOf("9")), log.entries("count"))

        log.setProperties("", listOf("x"))
        log.addProperties("none", null)
        // An empty name and null values are ignored, so the size is unchanged.
        assertEquals(3, log.size)

        // A SET and the increment after it keep both when merged into another log.
        log.incrementProperty("count", "1")
        val merged = CommitLogImpl()
        merged.mergeCommitLog(log)
        // A merge keeps the SET and the later increment as two entries instead of folding them
        // together.
        assertEquals(listOf(OperationType.SET to setOf("9"), OperationType.INCREMENT to setOf("1")), merged.entries("count"))
    }

    @Test
    fun eventCountsAddUpAcrossLogs() {
        val log = CommitLogImpl()
        log.createEvent(EventType.VIEW, "27")
        log.createEvent(EventType.VIEW, "27")
        log.createEvent(EventType.CLICK, "27")
        log.createEvent(null, "27")
        // A null type and an empty interaction id are not counted, as the totals below show.
        log.createEvent(EventType.VIEW, "")
        val other = CommitLogImpl()
        other.createEvent(EventType.VIEW, "27")
        other.createEvent(EventType.CONVERSION, "28")
        // Called before the merge, so that the true asserted after it is due to the merge.
        log.shouldPersist()
        log.mergeCommitLog(other)
        // Merging moves the entries out of the other log, leaving it empty.
        assertTrue(other.isEmpty)
        // Merged events are changes that the next save writes.
        assertTrue(log.shouldPersist())
        val counts = log.getEventCommitEntries().mapValues { it.value.getEventCountMap() }
        assertEquals(mapOf("27" to mapOf(EventType.VIEW to 3, EventType.CLICK to 1), "28" to mapOf(EventType.CONVERSION to 1)), counts)
    }

    @Test
    fun flushSendsPropertiesThenEventsThenTimelines() {
        val requestLog = CommitLogImpl()
        // This increment of 2 is joined with the commit log's 3 into one incrementProperties
        // command, the request log's value first.
        requestLog.incrementProperty("count", "2")
        val commitLog = CommitLogImpl()
        commitLog.createTimelineEvent("order", hashMapOf("profile" to "p1", "data" to mapOf("item" to "x")))
        commitLog.createEvent(EventType.CLICK, "27")
        commitLog.createEvent(EventType.CLICK, "27")
        commitLog.incrementProperty("count", "3")
        commitLog.setProperties("colour", listOf("blue"))
        commitLog.addProperties("tags", listOf("a"))

        val commands = commands(requestLog, commitLog)
        // Adds go first, then sets, then increments; each click is its own createEvent, and the
        // timeline command comes last.
        assertEquals(
            listOf(
                "addProperties {\"properties\":{\"tags\":[\"a\"]}}",
                "setProperties {\"properties\":{\"colour\":[\"blue\"]}}",
                "incrementProperties {\"properties\":{\"count\":[\"2\",\"3\"]}}",
                "createEvent {\"interaction\":[\"27\"],\"type\":[\"CLICK\"]}",
                "createEvent {\"interaction\":[\"27\"],\"type\":[\"CLICK\"]}"
            ),
            commands.take(5)
        )
        assertTrue(commands[5].startsWith("createTimelineEvent"))
        assertEquals(6, commands.size)
        // Building the commands empties the commit log.
        assertTrue(commitLog.isEmpty)
        // A second call gives the same commands, so the request log still holds what the first
        // call took.
        assertEquals(commands, commands(requestLog, commitLog))
    }

    @Test
    fun failedFlushesDropTheLogAfterTheFourth() {
        // clearLog takes a client.
        val client = ElriFenClientImpl()
        val log = CommitLogImpl()
        log.setProperties("colour", listOf("blue"))
        // Three failed clears keep the entry.
        repeat(3) { log.clearLog(false, client) }
        assertEquals(1, log.size)
        log.clearLog(false, client)
        // The fourth failed clear drops the whole log.
        assertTrue(log.isEmpty)

        log.setProperties("colour", listOf("blue"))
        repeat(3) { log.clearLog(false, client) }
        // A successful clear resets the failure count, so three more failures keep the new entry.
        log.clearLog(true, client)
        log.setProperties("colour", listOf("blue"))
        repeat(3) { log.clearLog(false, client) }
        assertEquals(1, log.size)
    }

    @Test
    fun savedLogIsRestored() {
        val context = RuntimeEnvironment.getApplication()
        // With no saved file yet, the log is empty.
        assertTrue(CommitLogImpl.createCommitLog("bc_commitlog_v2", context).isEmpty)

        val log = CommitLogImpl()
        log.setProperties("colour", listOf("blue"))
        log.createEvent(EventType.VIEW, "27")
        log.createTimelineEvent("order", hashMapOf("item" to "x"))
        log.save(context, "bc_commitlog_v2")
        val restored = CommitLogImpl.createCommitLog("bc_commitlog_v2", context)
        assertEquals(3, restored.size)
        assertEquals(listOf(OperationType.SET to setOf("blue")), restored.entries("colour"))
        // The timeline entry is restored with its event type.
        assertEquals("order", restored.getTimelineCommitEntries().single().getEventType())

        // Unchanged since the last save, so nothing is written.
        log.clear()
        // Clearing after a save and then calling shouldPersist leaves nothing new to write, so the
        // file keeps its three entries.
        log.shouldPersist()
        log.save(context, "bc_commitlog_v2")
        assertEquals(3, CommitLogImpl.createCommitLog("bc_commitlog_v2", context).size)

        // A removed cache property is a change that the next save writes.
        val cache = CacheImpl()
        cache.setProperties("colour", listOf("blue"))
        cache.save(context, "bc_cache")
        // Removing the only cache property must also reach the file, so the restored cache is
        // empty.
        cache.removeProperty("colour")
        cache.save(context, "bc_cache")
        assertTrue(CacheImpl.createCache("bc_cache", context).properties.isEmpty())
    }
}
