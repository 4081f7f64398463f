package com.elrifen.impl.profile

import com.elrifen.Callback

/**
 * Synchronize the profile stored in the SDK (and its local storage) with the server: the pending
 * commit-log changes go out first, then the server's properties replace the local ones.
 */
internal suspend fun updateProfileRoutine(profile: Profile, callback: Callback?) {
    val client = profile.client
    if (client.canSendRequests()) {
        client.flushCommitLogTask.flush(
            client,
            client.rpcConnector,
            client.requestLog,
            client.commitLog,
            client.configuration,
            profile.profileIdManager,
            profile.cache,
        )
    }
    profile.reloadProfile(callback)
}
