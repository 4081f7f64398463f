/*
 * Applies parsed server responses to client state. Properties go into the cache, profile responses
 * set the domain group, zone and profile id, and interaction responses become initialized plugins
 * handed to a callback. The get-profile and delete-profile handlers both end in handleProfileId,
 * which returns true only when a new profile id was stored and read back, the case its log ties to
 * reloading properties. A null response changes nothing and yields false where a result is
 * returned.
 */
package com.elrifen.impl.connection

import android.app.Activity
import com.elrifen.Plugin
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.Interaction
import com.elrifen.impl.InteractionContextImpl
import com.elrifen.impl.InteractionRetriever
import com.elrifen.impl.PluginManager
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.profile.ProfileIdManager

object RPCResponseHandler {

    private val LOG = Logger.getInstance("BC_CLIENT")

    /**
     * Locks the singleton so that concurrent property updates do not interleave their cache
     * writes; keys absent from the response are not touched here.
     */
    @Synchronized
    fun handleGetPropertiesResponse(response: ElriFenResponse?, cache: CacheImpl) {
        if (response == null) {
            return
        }
        val properties = response.properties
        properties.entries.forEach { propertiesEntry ->
            cache.setProperties(
                propertiesEntry.key,
                propertiesEntry.value
            )
        }
        LOG.info("Updated properties: ${properties.keys}")
    }


    fun handleGetProfileResponse(response: ElriFenResponse?,
                                 elriFenClient: ElriFenClientImpl,
                                 hostName: String, profileIdManager: ProfileIdManager,
                                 cache: CacheImpl
    ): Boolean {
        if (response == null) {
            return false
        }
        val singleMap = response.singleMap
        // The domain group must come from the nested result map; if the result or its
        // domainGroupId is missing, no zone or profile id is applied and false is returned.
        val resultMap = response.nestedMap["result"]
        val domainGroupId: String
        if (null != resultMap) {
            if (null != resultMap["domainGroupId"]) {
                domainGroupId = resultMap["domainGroupId"]!!
                cache.domainGroup = domainGroupId
            } else {
                return false
            }
        } else {
            return false
        }
        // Zone and profile id come from the flat map, so a missing zone id is assigned as null.
        val zoneId = singleMap["zoneId"]
        elriFenClient.zoneId = zoneId
        val profileId = singleMap["profileId"]
        return handleProfileId(profileId, domainGroupId, hostName, profileIdManager)
    }

    fun handleDeleteProfileResponse(
        response: ElriFenResponse?,
        hostName: String,
        profileIdManager: ProfileIdManager
    ): Boolean {
        if (response == null) {
            return false
        }
        // Unlike the get-profile path, the domain group here comes from the flat map, and an empty
        // value is rejected as well as null.
        val domainGroupId = response.singleMap["domainGroupId"]
        if (domainGroupId.isNullOrEmpty()) {
            return false
        }
        return handleProfileId(null, domainGroupId, hostName, profileIdManager)
    }


    fun handleGetInteractionsResponse(
        response: ElriFenResponse?, elriFenClient: ElriFenClientImpl,
        pluginManager: PluginManager, activity: Activity?,
        callback: InteractionRetriever?
    ) {
        // With a null response the callback is not invoked at all.
        if (response != null) {

            // handle connections
            val connections = response.connections

            // Segments are applied before any plugin is built.
            elriFenClient.setSegments(response.segments)
            val interactions: List<Interaction> = response.interactions
            val plugins: MutableList<Plugin> =
                ArrayList(interactions.size)
            // Each interaction yields at most one plugin; an unknown plugin class, or a failure
            // while creating or initializing the plugin, is logged and skipped, so the result list
            // can be shorter than the input.
            for (interaction: Interaction in interactions) {
                val pluginClass: Class<*>? = pluginManager.getPlugin(
                    interaction.pluginClass
                )
                if (pluginClass == null) {
                    LOG.error(
                        "pluginClass '" + interaction
                            .pluginClass + "' not found for type id: " +
                                interaction.interactionTypeId + " and id:" + interaction.id
                    )
                    continue
                }

                // create interaction context
                val interactionContext =
                    InteractionContextImpl(
                        interaction,
                        connections.toMutableList(),
                        activity,
                        elriFenClient.locale
                    )
                // Construction, the cast to Plugin and init share one catch, so a plugin is added
                // only after init returns normally; construction needs a callable no-argument
                // constructor.
                try {
                    val plugin: Plugin =
                        pluginClass.getDeclaredConstructor().newInstance() as Plugin
                    plugin.init(elriFenClient, interactionContext)
                    plugins.add(plugin)
                } catch (e: Exception) {
                    LOG.error(
                        "Unable to create plugin instance '" + interaction
                            .interactionTypeId + "':" + e, e
                    )
                }
            }
            LOG.info("Number of related connections: " + connections.size)
            // The callback receives the list even when it is empty.
            if (callback != null) callback.onInteractionRetrieveSuccess(plugins)
        }
    }

    /**
     * Returns true only when the profile id and host name are non-empty, the id differs from the
     * current one for this host and domain group, and reading it back after the write gives the
     * same value. Example: current 'a', response 'b', stored and read back as 'b', so the result
     * is true; response 'a' again returns false without a write.
     */
    fun handleProfileId(
        profileId: String?,
        domainGroupId: String,
        hostName: String,
        profileIdManager: ProfileIdManager
    ):
            Boolean {
        // check if there is a new profileId
        if (profileId != null && profileId.isNotEmpty() && hostName.isNotEmpty()) {
            val currentProfileId: String? = profileIdManager.getProfileId(
                hostName,
                domainGroupId
            )
            LOG.info("profileId: '$profileId' currentProfileId: '$currentProfileId'")
            if (profileId != currentProfileId) {
                // store in profileIdManager
                profileIdManager.setProfileId(profileId, hostName, domainGroupId)
                // getProfileId reads the session cookie first, and setProfileId rewrites that
                // cookie, so this read-back checks the cookie that was just written.
                val checkProfileId: String? = profileIdManager.getProfileId(
                    hostName,
                    domainGroupId
                )
                if (profileId == checkProfileId) {
                    LOG.info(
                        "ProfileId changed to'" + profileId +
                                "' and is successfully stored, start reloading the properties."
                    )
                    return true
                } else {
                    // On a mismatch the method goes on to return false.
                    LOG.error("Set cookie failed: $profileId != $checkProfileId")
                }
            }
        }
        return false
    }
}
