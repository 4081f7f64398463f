/*
 * Asks the server for all property labels in a single RPC command and stores them in the profile
 * cache. It does nothing when the client cannot send requests.
 */
package com.elrifen.impl

import com.elrifen.impl.connection.RPCConnectorCommands

/**
 * Loads every property label from the server into the cache, where Profile.propertyLabels reads
 * them.
 */
internal suspend fun loadAllPropertyLabels(client: ElriFenClientImpl) {
    if (!client.canSendRequests()) return
    try {
        val command = RPCConnectorCommands.getPropertyLabelsCommand()
        val responses = client.rpcConnector.execute(
            client.configuration.appID,
            client.configuration.hostName,
            client.zoneId,
            listOf(command),
            client.profile.domainGroup,
            null,
        )
        // If the response has no entry for the command's id, the cached labels stay as they were.
        responses.getById(command.id)?.let { client.profile.cache.propertyLabels = it.getLabels() }
    } catch (e: Exception) {
        // Any failure is only logged, so callers carry on with whatever labels were cached before.
        client.LOG.error("Get property labels failed.", e)
    }
}
