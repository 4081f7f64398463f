package com.elrifen.impl.tasks

import android.content.Context
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.CommitLogImpl
import com.elrifen.plugin.util.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves the logs and the cache under the names that initialize and Profile restore them from.
 * Each save writes only when its object changed since the last save.
 */
class LocalPersistenceTask {
    fun schedulePersistenceUpdate(
        scope: CoroutineScope,
        context: Context,
        commitLog: CommitLogImpl,
        requestLog: CommitLogImpl,
        cache: CacheImpl
    ) {
        scope.launch {
            commitLog.save(context, Constants.COMMITLOG_FILENAME)
            requestLog.save(context, Constants.REQUESTLOG_FILENAME)
            cache.save(context, Constants.CACHE_FILENAME)
        }
    }
}
