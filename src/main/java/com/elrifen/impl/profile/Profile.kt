package com.elrifen.impl.profile

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.ElriFenException
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.ElriFenResponse
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.RPCConnectorCommands
import com.elrifen.impl.connection.RPCRequestCommand
import com.elrifen.impl.connection.RPCResponseHandler
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Internal implementation of a Profile
 */
class Profile internal constructor(elriFenClient: ElriFenClientImpl) {

    internal val LOG: Logger = Logger.getInstance("BC_PROFILE")

    // Special properties
    private val PRIVACY_LEGISLATION = "privacy_legislation"
    /**
     * The consent lists are stored as ordinary multi-value profile properties under these names.
     */
    private val CONSENTED_OBJECTIVES = "consented_objectives"
    private val REFUSED_OBJECTIVES = "refused_objectives"

    internal var client: ElriFenClientImpl
    internal var cache: CacheImpl
    internal var profileIdManager: ProfileIdManager

    init {
        client = elriFenClient
        // The profile id manager and the cache are both built from the application context held in
        // the configuration.
        profileIdManager = ProfileIdManager(client.configuration.application)
        cache = CacheImpl.createCache("bc_cache", client.configuration.application)
    }


    /**
     * Gets you the property names of the profile from memory (no sync with the ElriFen server will be done)
     *
     * @return A list of property names
     */
    val profilePropertyNames: Collection<String>
        get() = ArrayList<String>(cache.properties.keys)


    /**
     * Gets you the property labels of the profile from memory (no sync with the ElriFen server will be done)
     *
     * @return A Map with the property label ids and corresponding labels for current language
     */
    val propertyLabels: Map<String, Map<String, String>>?
        get() = cache.propertyLabels


    /**
     * The domain group id the device is assigned to
     */
    val domainGroup: String
        /**
         * When the cache has no domain group, "DEFAULT" is used. The profile id is looked up per
         * host name and domain group, so changing the group changes the id.
         */
        @Synchronized
        get() = cache.domainGroup ?: "DEFAULT"


    /**
     * The profile unique id
     */
    val id: String?
        get() = profileIdManager.getProfileId(client.configuration.hostName, domainGroup)

    /**
     * The profile privacy legislation
     */
    var privacyLegislation: String?
        @Synchronized
        get() {
            return getValue(PRIVACY_LEGISLATION)
        }
        @Synchronized
        set(value) {
            // When the client is disabled, the assignment is silently ignored.
            if(!client.isEnabled) return
            setValue(PRIVACY_LEGISLATION, value)
        }

    /**
     * The profile consented objectives
     */
    var consentedObjectives: Collection<String>?
        @Synchronized
        get() {
            return getValues(CONSENTED_OBJECTIVES)
        }
        @Synchronized
        set(values) {
            if(!client.isEnabled) return
            // A null assignment clears the property rather than leaving it unchanged.
            setValues(CONSENTED_OBJECTIVES, values ?: listOf())
        }

    /**
     * The profile refused objectives
     */
    var refusedObjectives: Collection<String>?
        get() {
            return getValues(REFUSED_OBJECTIVES)
        }
        @Synchronized
        set(values) {
            if(!client.isEnabled) return
            setValues(REFUSED_OBJECTIVES, values ?: listOf())
        }

    /**
     * Returns one of the values (if present) of a profile property from memory (no sync with the ElriFen server will be done)
     *
     * @param property Property you want to get the value
     *
     * @return A value
     */
    @Synchronized
    fun getValue(property: String?): String? {
        if(!client.isEnabled) {
            LOG.warn("Client is not enabled. Unable to get profile value for property $property.")
            return null
        }
        val values: Collection<String>? = cache.properties[property]
        return if (values != null && !values.isEmpty()) {
            // The first value of a copy of the collection is returned, so which value comes first
            // follows the cache's iteration order.
            ArrayList<String>(values)[0]
        } else null
    }

    /**
     * Get the values of a profile property from memory (no sync with the ElriFen server will be done)
     *
     * @param property Property you want to get the values
     *
     * @return A list of values
     */
    @Synchronized
    fun getValues(property: String?): Collection<String> {
        if(!client.isEnabled) {
            LOG.warn("Client is not enabled. Unable to get profile values for property $property.")
            return arrayListOf()
        }
        // A missing or null property gives a new empty list. Existing values are copied, so
        // callers cannot change the cache through the result.
        val values: Collection<String> = cache.properties[property] ?: return ArrayList<String>()
        return ArrayList<String>(values)
    }

    /**
     * Adds a value to a profile property
     *
     * @param property Property you want to add the value
     * @param value    Value to be added
     */
    @Synchronized
    fun addValue(property: String, value: String, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        addValues(property, listOf(value), callback)
    }

    suspend fun addValueAsync(property: String, value: String): Result {
        // Each path through addValue calls the callback exactly once, so the continuation resumes
        // once. Errors come back as Result.failure and are never thrown.
        return suspendCoroutine { continuation ->
            addValue(property, value, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }

                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Adds values to a profile property
     *
     * @param property Property you want to add the values
     * @param values   Values to be added
     */
    @Synchronized
    fun addValues(property: String, values: Collection<String>, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        // A blank property or an empty collection is rejected and nothing is written. Unlike
        // setValues, adding nothing is not a valid call.
        if (!property.isBlank() && !values.isEmpty()) {
            // The cache is updated first so reads see the value at once. The commit log carries
            // the same change to the server on the next sync.
            cache.addProperties(property, values)
            client.commitLog.addProperties(property, values)
            client.scheduleSync()
            // Success means the change is in the cache and the commit log. It does not mean the
            // server has received it; that happens in the scheduled sync.
            callback?.onSuccess()
        } else {
            callback?.onError(Error.InvalidParameters("Property or values are empty"))
        }
    }

    suspend fun addValuesAsync(property: String, values: MutableCollection<String>): Result {
        return suspendCoroutine { continuation ->
            addValues(property, values, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }

                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Sets value to a profile property
     *
     * @param property Property you want to set the value
     * @param value    Value to be set
     */
    @Synchronized
    fun setValue(property: String, value: String?, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
        } else {
            if (value != null) {
                // A null value is stored as an empty list, which clears the property.
                setValues(property, listOf(value), callback)
            } else {
                setValues(property, listOf(), callback)
            }
        }
    }

    suspend fun setValueAsync(property: String, value: String): Result {
        return suspendCoroutine { continuation ->
            setValue(property, value, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }

                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Sets values to a profile property
     *
     * @param property Property you want to set the values
     * @param values   Values to be set
     */
    @Synchronized
    fun setValues(property: String, values: Collection<String>, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
        } else if(property.isBlank()) {
            callback?.onError(Error.InvalidParameters("Property is empty"))
        } else {
            // An empty collection is accepted here and clears the property, both in the cache and
            // on the server.
            cache.setProperties(property, values)
            client.commitLog.setProperties(property, values)
            client.scheduleSync()
            callback?.onSuccess()
        }
    }

    suspend fun setValuesAsync(property: String, values: MutableCollection<String>): Result {
        return suspendCoroutine { continuation ->
            setValues(property, values, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }

                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Increments a profile property with a value (only for profile properties of type number)
     * Decrementing a profile property value is also possible by using negative values
     *
     * @param property Property you want to increment the value
     * @param value    Value the property will be incremented with
     */
    @Synchronized
    fun incrementValue(property: String, value: Int, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
        } else if(property.isBlank()) {
            callback?.onError(Error.InvalidParameters("Property is empty"))
        } else {
            // Only the commit log records the increment; the cache is untouched, so getValue keeps
            // returning the old number until the cache is rebuilt from the server. The Int is sent
            // as text, so -3 becomes "-3".
            client.commitLog.incrementProperty(property, value.toString())
            client.scheduleSync()
            callback?.onSuccess()
        }
    }

    suspend fun incrementValueAsync(property: String, value: Int): Result {
        return suspendCoroutine { continuation ->
            incrementValue(property, value, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }

                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Adds a consented objective to a profile
     *
     * @param objectiveId Objective Id you want to add to consented objectives
     */
    @Synchronized
    fun addConsentedObjective(objectiveId: String, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        addValue(CONSENTED_OBJECTIVES, objectiveId, callback)
    }

    suspend fun addConsentedObjectiveAsync(objectiveId: String): Result {
        return suspendCoroutine { continuation ->
            addConsentedObjective(objectiveId, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }

                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Adds a refused objective to a profile
     *
     * @param objectiveId Objective Id you want to add to refused objectives
     */
    @Synchronized
    fun addRefusedObjective(objectiveId: String, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        addValue(REFUSED_OBJECTIVES, objectiveId, callback)
    }

    suspend fun addRefusedObjectiveAsync(objectiveId: String): Result {
        return suspendCoroutine { continuation ->
            addRefusedObjective(objectiveId, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }

                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Replaces all local profile state with the given properties; callers pass an empty map to
     * clear everything.
     */
    @Synchronized
    internal fun resetState(profileProperties: Map<String, List<String>>) {
        // When the client is disabled, neither the logs nor the cache are touched.
        if (!client.isEnabled) {
            LOG.error("Client is not enabled. Unable to reset state.")
            return
        }
        // Pending commit-log and request-log entries are dropped before the cache is replaced, so
        // local changes not yet sent are lost. The server's properties become the whole profile
        // state.
        client.commitLog.clear()
        client.requestLog.clear()
        cache.clearProperties()
        for ((key, value) in profileProperties) {
            cache.setProperties(key, value)
        }
    }

    /**
     * Updates the profile.
     */
    internal fun updateProfile(callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        // This returns at once; the callback is invoked later from the client scope.
        client.scope.launch {
            updateProfileRoutine(this@Profile, callback)
        }
    }

    /**
     * Refreshes a profile
     */
    internal fun reloadProfile(callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        client.scope.launch {
            // Connectivity is checked inside the coroutine, so it reflects the moment the request
            // runs, not the moment of the call.
            if (!client.canSendRequests()) {
                callback?.onError(Error.NoNetworkConnectionError)
                return@launch
            }
            val commands: MutableList<RPCRequestCommand> = ArrayList<RPCRequestCommand>()
            var response: ElriFenResponse?
            LOG.info("Reload Profile with profile id: $id")
            // The get-profile and get-properties commands go in one batch, and each response is
            // found again by its command id.
            val profileCommand = RPCConnectorCommands.getProfileCommand()
            commands.add(profileCommand)
            val getPropertiesCommand = RPCConnectorCommands.getGetPropertiesCommand(null, null)
            commands.add(getPropertiesCommand)
            var screenName: String? = null
            // Only when connected to the simulator is a PAGEVIEW interaction added and the screen
            // name sent; otherwise the screen name stays null.
            if (client.rpcConnector.isConnectedToSimulator) {
                // In simulator, we emulate a page view for which we need to add the Interactions Request
                commands.add(RPCConnectorCommands.getInteractionsCommand("PAGEVIEW", mapOf()))
                screenName = client.screenName
            }
            try {
                val batchResponse = client.rpcConnector.execute(
                    client.configuration.appID,
                    client.configuration.hostName,
                    client.zoneId,
                    commands,
                    domainGroup,
                    screenName
                )

                val getProfileResponse: ElriFenResponse? = batchResponse.getById(profileCommand.id)
                response = batchResponse.getById(getPropertiesCommand.id)
                // The profile response is handled before resetState, so the profile id manager and
                // cache are updated before the properties are replaced.
                if (getProfileResponse != null) {
                    RPCResponseHandler.handleGetProfileResponse(
                        getProfileResponse,
                        client,
                        client.configuration.hostName,
                        profileIdManager,
                        cache
                    )
                }
                if (response != null) {
                    val newProfileProperties = response.properties

                    // Remove current cache data and pending requests
                    resetState(newProfileProperties)
                    LOG.info("Done refreshing")
                    callback?.onSuccess()
                } else {
                    // A batch without a properties response still wipes the cache and pending logs
                    // before reporting the error.
                    resetState(HashMap())
                    callback?.onError(Error.InternalError("Unable to get profile properties"))
                }
            } catch (e: NotSupportedAPIException) {
                // An unsupported API disables the client as well as reporting
                // UnsupportedAndroidAPI.
                LOG.error("Disable client, API is not supported anymore (refresh).", e)
                client.disableClient()
                callback?.onError(Error.UnsupportedAndroidAPI("API is not supported anymore. " + e.message))
            } catch (e: ElriFenException) {
                LOG.error("Unable to get profile properties: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            } catch (e: Exception) {
                LOG.error("Unable to get profile properties. Exception: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Delete the profile
     */
    internal fun deleteProfile(callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        client.scope.launch {
            if (!client.canSendRequests()) {
                callback?.onError(Error.NoNetworkConnectionError)
                return@launch
            }
            val commands: MutableList<RPCRequestCommand> = ArrayList<RPCRequestCommand>()
            var response: ElriFenResponse?
            LOG.info("Delete Profile with profile id: $id")
            val deleteProfileCommand = RPCConnectorCommands.deleteProfileCommand()
            commands.add(deleteProfileCommand)
            try {
                val batchResponse =
                    client.rpcConnector.execute(
                        client.configuration.appID,
                        client.configuration.hostName,
                        client.zoneId,
                        commands,
                        domainGroup,
                        null
                    )
                response = batchResponse.getById(deleteProfileCommand.id)

                if (response != null) {
                    RPCResponseHandler.handleDeleteProfileResponse(
                        response,
                        client.configuration.hostName,
                        profileIdManager
                    )
                    // The stored id for this host and domain group is cleared after the server
                    // confirms the delete. Then the cache and pending logs are emptied.
                    profileIdManager.clearProfileId(client.configuration.hostName, domainGroup)
                    resetState(emptyMap())
                    LOG.info("Done deleting profile")
                    callback?.onSuccess()
                } else
                    callback?.onError(Error.InternalError("Unable to delete profile"))
            } catch (e: NotSupportedAPIException) {
                LOG.error("Disable client, API is not supported anymore (refresh).", e)
                client.disableClient()
                callback?.onError(Error.UnsupportedAndroidAPI("API is not supported anymore. " + e.message))
            } catch (e: ElriFenException) {
                LOG.error("Unable to get profile properties: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            } catch (e: Exception) {
                LOG.error("Unable to get profile properties. Exception: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            }
        }
    }
}
