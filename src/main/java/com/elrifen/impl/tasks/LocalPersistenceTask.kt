package com.elrifen.impl.tasks

import android.content.Context
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.CommitLogImpl
import com.elrifen.plugin.util.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Saves the logs and the cache under the names that initialize and Profile restore them from.
 * Each save writes only when its object changed since the last save.
 */
class LocalPersistenceTask {

    /**
     * Like FlushCommitLogTask's, each call moves the deadline forward. Saving goes on every second
     * until the last flush round has run, about 5 s after the flush's own deadline, so the files
     * follow the logs after each flush or page view empties them.
     */
    private val KEEP_ALIVE_PERIOD: Long = 1000 * 60 + 1000 * 6
    private val PERSISTENCE_PERIOD: Long = 1000

    private var job: Job? = null
    private var keepAliveUntil: Long = 0

    @Synchronized
    fun schedulePersistenceUpdate(
        scope: CoroutineScope,
        context: Context,
        commitLog: CommitLogImpl,
        requestLog: CommitLogImpl,
        cache: CacheImpl
    ) {
        keepAliveUntil = System.currentTimeMillis() + KEEP_ALIVE_PERIOD
        scope.launch { save(context, commitLog, requestLog, cache) }
        // Only one saving loop runs at a time. A cancelled scope ends it, and the next call starts
        // another. The loop checks the deadline under this lock and clears the job when it ends,
        // so a call that moves the deadline either keeps it going or starts a new one.
        if (job?.isActive != true) {
            job = scope.launch {
                while (synchronized(this@LocalPersistenceTask) {
                        (System.currentTimeMillis() < keepAliveUntil).also { if (!it) job = null }
                    }) {
                    delay(PERSISTENCE_PERIOD)
                    save(context, commitLog, requestLog, cache)
                }
            }
        }
    }

    private fun save(context: Context, commitLog: CommitLogImpl, requestLog: CommitLogImpl, cache: CacheImpl) {
        commitLog.save(context, Constants.COMMITLOG_FILENAME)
        requestLog.save(context, Constants.REQUESTLOG_FILENAME)
        cache.save(context, Constants.CACHE_FILENAME)
    }
}
