/*
 * Batches pending commit log entries into RPC commands and sends them, together with a profile
 * fetch, from a coroutine that runs a round every five seconds until a keep-alive deadline passes.
 * scheduleCommitLogFlush moves the deadline one minute ahead and launches flushData if no job is
 * running. flushData alternates a delay with flush and stops when the deadline passes, when the
 * client cannot send requests, or when a round throws. flush gets its commands from
 * getFlushCommands, which first merges commitLog into requestLog; it then sends them in one
 * request and clears requestLog. The fields job and keepAliveUntil are shared between callers and
 * the coroutine, and are read and set under this instance's lock in scheduleCommitLogFlush,
 * getFlushCommands and the loop check.
 */
package com.elrifen.impl.tasks

import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.ElriFenException
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.CommitLogImpl
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.RPCConnector
import com.elrifen.impl.connection.RPCConnectorCommands
import com.elrifen.impl.connection.RPCRequestCommand
import com.elrifen.impl.connection.RPCResponseHandler
import com.elrifen.impl.profile.ProfileIdManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FlushCommitLogTask {

    private val LOG = Logger.getInstance("BC_CLIENT")

    /**
     * 60,000 ms: after each schedule call, rounds keep running for at least one more minute.
     */
    private val KEEP_ALIVE_PERIOD: Long = 1000 * 60
    /**
     * 5,000 ms pause before each flush round.
     */
    private val COMMITLOG_FLUSH_PERIOD: Long = 1000 * 5

    /**
     * Non-null while a flush coroutine is live, so scheduleCommitLogFlush does not start a second
     * loop.
     */
    internal var job: Job? = null
    /**
     * Wall-clock deadline in epoch milliseconds after which the loop exits at its next check.
     */
    private var keepAliveUntil: Long = 0

    private suspend fun flushData(
        elriFenClient: ElriFenClientImpl,
        connector: RPCConnector,
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl,
        configuration: ElriFenConfiguration,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ) {
        while (true) {
            val canSendRequests = elriFenClient.canSendRequests()
            // Checked and cleared under the lock that scheduleCommitLogFlush takes, so a call that
            // moves the deadline either keeps this loop going or finds no job and launches one.
            synchronized(this) {
                if (System.currentTimeMillis() >= keepAliveUntil || !canSendRequests) {
                    job = null
                    return
                }
            }
            try {
                // The delay comes first, so the first round runs five seconds after launch.
                // Cancelling the job makes delay throw, which is caught here and ends the loop.
                delay(COMMITLOG_FLUSH_PERIOD)
            } catch (e: Exception) {
                LOG.error("Unable to flush commitlog: ", e)
                break
            }

            try {
                // Exceptions thrown while building commands or reloading the profile are not
                // caught inside flush, so they reach this catch and stop the loop.
                flush(elriFenClient, connector, requestLog, commitLog, configuration, profileIdManager, cache)
            } catch (e: Exception) {
                LOG.error("Unable to flush commitlog: ", e)
                break
            }
        }

        // A cancelled job or a failed round ends the loop; clearing the job lets the next schedule
        // call launch a new coroutine.
        job = null
    }

    internal fun flush(
        elriFenClient: ElriFenClientImpl,
        connector: RPCConnector,
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl,
        configuration: ElriFenConfiguration,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ) {
        // With nothing to send, no request is made and requestLog is not cleared.
        val flushCommands = getFlushCommands(requestLog, commitLog)
        if (flushCommands.isEmpty()) {
            return
        }

        var updateProfile = false
        var isFlushed = false
        try {
            val commands = ArrayList<RPCRequestCommand>()

            LOG.info("Flush started, profile ID: " + elriFenClient.profile.id)
            // Creates a get profile command to refresh profile data
            val profileCommand = RPCConnectorCommands.getProfileCommand()
            commands.add(profileCommand)
            commands.addAll(flushCommands)
            // The profile command goes first and all commands travel in one call, using the zone
            // and domain group of the current profile.
            val responses = connector.execute(
                configuration.appID,
                configuration.hostName,
                elriFenClient.zoneId,
                commands,
                elriFenClient.profile.domainGroup,
                null
            )

            // Set only after execute returns, so clearLog learns whether the entries reached the
            // server; on any exception before this line it receives false.
            isFlushed = true
            // The response is matched by command id; when none is found, updateProfile stays
            // false.
            val profileResponse = responses.getById(profileCommand.id)
            if (profileResponse != null) {
                updateProfile = RPCResponseHandler.handleGetProfileResponse(
                    profileResponse,
                    elriFenClient,
                    configuration.hostName,
                    profileIdManager,
                    cache
                )
                LOG.info("Flush done, profile ID: " + elriFenClient.profile.id)
            }
        } catch (ex: NotSupportedAPIException) {
            LOG.error("Disable client, API is not supported anymore (flush).", ex)
            elriFenClient.disableClient()
        } catch (ex: ElriFenException) {
            LOG.error("Unable to flush profile properties.", ex)
        } catch (ex: Exception) {
            LOG.error("Unable to flush profile properties. Exception: ", ex)
        } finally {
            // Runs on success and on every caught or uncaught failure, so requestLog is always
            // handed to clearLog once flushCommands is non-empty.
            requestLog.clearLog(isFlushed, elriFenClient)
        }

        // The reload runs after the log is cleared and outside the try block, so its exceptions
        // reach the caller.
        if (updateProfile) {
            elriFenClient.profile.reloadProfile()
        }
    }

    @Synchronized
    internal fun getFlushCommands(
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl
    ): List<RPCRequestCommand> {
        // Merging first means entries still in commitLog are sent in this same round.
        requestLog.mergeCommitLog(commitLog)

        val commands = ArrayList<RPCRequestCommand>()

        val propEntries = requestLog.getPropertyCommitEntries()
        val eventEntries = requestLog.getEventCommitEntries()
        val timelineEntries = requestLog.getTimelineCommitEntries()

        // Group the properties for bulk update
        val addPropertiesMap = HashMap<String, Collection<String>>()
        val setPropertiesMap = HashMap<String, Collection<String>>()
        val incrementPropertiesMap = HashMap<String, Collection<String>>()
        // For each property, a later SET or ADD entry overwrites an earlier one, while the values
        // of all INCREMENT entries are sent together, so no increment is lost.
        for ((key, value) in propEntries) {
            for (propertyCommitEntry in value) {
                if (propertyCommitEntry.type == CommitLogImpl.OperationType.ADD) {
                    addPropertiesMap[key] = propertyCommitEntry.getValues()
                } else if (propertyCommitEntry.type == CommitLogImpl.OperationType.INCREMENT) {
                    // Example: INCREMENT entries ["2"] and then ["3"] for one key yield ["2",
                    // "3"], whereas two SET entries keep only the second.
                    incrementPropertiesMap[key] = incrementPropertiesMap[key].orEmpty() + propertyCommitEntry.getValues()
                } else {
                    setPropertiesMap[key] = propertyCommitEntry.getValues()
                }
            }
        }
        if (addPropertiesMap.isNotEmpty()) {
            val addPropertiesCommand = RPCConnectorCommands.getAddPropertiesCommand(addPropertiesMap.toMap())
            commands.add(addPropertiesCommand)
        }

        if (setPropertiesMap.isNotEmpty()) {
            // Create a single set properties command to set the properties
            val setPropertiesCommand = RPCConnectorCommands.getSetPropertiesCommand(setPropertiesMap)
            commands.add(setPropertiesCommand)
        }

        if (incrementPropertiesMap.isNotEmpty()) {
            // Create a single increment properties command to increment the properties
            val incrementPropertiesCommand = RPCConnectorCommands.getIncrementPropertiesCommand(incrementPropertiesMap)
            commands.add(incrementPropertiesCommand)
        }

        // Add the events to the flush list with the number of times they have been triggered
        for ((interactionId, commitEvent) in eventEntries) {
            for ((eventType, eventCount) in commitEvent.getEventCountMap()) {
                // An event type counted 3 times becomes three identical create-event commands; a
                // count of zero or less adds none.
                repeat(eventCount) {
                    val eventCommand = RPCConnectorCommands.getCreateEventCommand(eventType, interactionId)
                    commands.add(eventCommand)
                }
            }
        }

        // Add the timelines to the flush list
        for (timelineEntry in timelineEntries) {
            // Each timeline entry becomes its own command, in the order the log returns them.
            val timelineCommand = RPCConnectorCommands.getTimelineCommand(
                timelineEntry.getEventType(),
                timelineEntry.getProperties()
            )
            commands.add(timelineCommand)
        }

        // The order is add, set, increment, events, then timelines; flush then puts the profile
        // command in front.
        return commands
    }

    @Synchronized
    fun scheduleCommitLogFlush(
        elriFenClient: ElriFenClientImpl,
        scope: CoroutineScope,
        connector: RPCConnector,
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl,
        configuration: ElriFenConfiguration,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ) {
        // The deadline moves even while a job runs. Example: calls at t=0 s and t=50 s keep the
        // loop alive until about t=110 s.
        keepAliveUntil = System.currentTimeMillis() + KEEP_ALIVE_PERIOD
        // A finished loop clears job, so the next call after it launches a new coroutine.
        if (job == null) {
            job = scope.launch {
                flushData(elriFenClient, connector, requestLog, commitLog, configuration, profileIdManager, cache)
            }
        }
    }
}
