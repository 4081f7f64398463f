package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.util.ArrayUtil
import com.google.gson.GsonBuilder
import java.util.Date

/**
 * These are the RPC commands that can be executed by the [RPCConnector]. See [RPCRequestCommand].
 *
 * A RPC Request Command consists of an action (and commandName in this SDK) and a set of parameters.
 *
 * Every command has a name and the parameters that are needed.
 *
 */
object RPCConnectorCommands {

    /**
     * getProfileCommand, gets the profile command
     * @return [RPCRequestCommand]
     */
    fun getProfileCommand(): RPCRequestCommand {
        // Query values are always lists, even when there is a single value.
        val queryParams: MutableMap<String, List<String?>?> = HashMap()
        queryParams["forceCreate"] = listOf("true")
        return RPCRequestCommand("getProfile", queryParams, null)
    }

    /**
     * createProfileCommand
     * @return [RPCRequestCommand]
     */
    fun createProfileCommand(): RPCRequestCommand {
        return RPCRequestCommand("createProfile")
    }

    /**
     * deleteProfileCommand
     * @return [RPCRequestCommand]
     */
    fun deleteProfileCommand(): RPCRequestCommand {
        return RPCRequestCommand("deleteProfile")
    }

    /**
     * getGetPropertiesCommand
     * @param hash String, can be nullable
     * @param propertyIds List<String>, can be nullable
     * @return [RPCRequestCommand]
     */
    fun getGetPropertiesCommand(hash: String?, propertyIds: List<String?>?): RPCRequestCommand {
        // A null hash or propertyIds leaves the key out entirely instead of sending an empty list.
        val map: MutableMap<String, List<String?>> = HashMap()
        if (hash != null) {
            map["hash"] = listOf(hash)
        }
        if (propertyIds != null) {
            map["property"] = propertyIds
        }
        return RPCRequestCommand("getProperties", map, null)
    }

    /**
     * getPropertyLabelsCommand, returns PropertyLabels
     * @return [RPCRequestCommand]
     */
    fun getPropertyLabelsCommand(): RPCRequestCommand {
        return RPCRequestCommand("getPropertyLabels")
    }

    /**
     * getSetPropertiesCommand
     * @param values Map<String, Collection<String>>
     * @return [RPCRequestCommand]
     */
    fun getSetPropertiesCommand(values: Map<String, Collection<String>>): RPCRequestCommand {
        val postData: MutableMap<String, Any> = HashMap()
        // setProperties, addProperties and incrementProperties share the body shape {"properties":
        // values}. Only the command name differs.
        postData["properties"] = values
        return RPCRequestCommand("setProperties", null, postData)
    }

    /**
     * getAddPropertiesCommand
     * @param values Map<String, Collection<String>>
     * @return [RPCRequestCommand]
     */
    fun getAddPropertiesCommand(values: Map<String, Collection<String>>): RPCRequestCommand {
        val postData: MutableMap<String, Any> = HashMap()
        postData["properties"] = values
        return RPCRequestCommand("addProperties", null, postData)
    }

    /**
     * getIncrementPropertiesCommand
     * @param values Map<String, Collection<String>>
     * @return [RPCRequestCommand]
     */
    fun getIncrementPropertiesCommand(values: Map<String, Collection<String>>): RPCRequestCommand {
        val postData: MutableMap<String, Any> = HashMap()
        postData["properties"] = values
        return RPCRequestCommand("incrementProperties", null, postData)
    }

    /**
     * getCreateEventCommand
     * @param eventType [ElriFenClientImpl.EventType]
     * @param interactionId String
     * @return [RPCRequestCommand]
     */
    fun getCreateEventCommand(eventType: ElriFenClientImpl.EventType, interactionId: String): RPCRequestCommand {
        val queryParameters: MutableMap<String, List<String?>> = HashMap()
        queryParameters["type"] = listOf(eventType.toString())
        queryParameters["interaction"] = listOf(interactionId)
        return RPCRequestCommand("createEvent", queryParameters, null)
    }

    /**
     * getInteractionsCommand
     * @param eventType String
     * @param properties Map<String, Object>
     * @return [RPCRequestCommand]
     */
    fun getInteractionsCommand(eventType: String, properties: Map<String, Any?>): RPCRequestCommand {
        val queryParameters: MutableMap<String, Any> = HashMap()
        queryParameters["type"] = listOf(eventType)
        // interaction is sent as an empty list, not as a missing key.
        queryParameters["interaction"] = mutableListOf<Any>() // empty array
        // PAGEVIEW, in any case, sends no timelineContext. Other types send all properties as one
        // Gson JSON string.
        if (!eventType.equals("PAGEVIEW", ignoreCase = true)) {
            queryParameters["timelineContext"] = listOf(GsonBuilder().create().toJson(properties))
        }
        return RPCRequestCommand("createEvent", queryParameters, null)
    }

    /**
     * getTimelineCommand
     * @param eventType String
     * @param properties Map<String, Object>
     * @return [RPCRequestCommand]
     */
    fun getTimelineCommand(eventType: String, properties: Map<String, Any?>): RPCRequestCommand {
        val queryParameters: MutableMap<String, Any> = HashMap()
        // The cast throws if "profile" is absent or not a String. The optional keys below must
        // also be Strings when present.
        queryParameters["profile"] = listOf(properties["profile"] as String)
        queryParameters["type"] = listOf(eventType)
        if (properties.containsKey("interactionId")) {
            queryParameters["eventSource"] = listOf(properties["interactionId"] as String)
        }
        if (properties.containsKey("eventId")) {
            queryParameters["eventId"] = listOf(properties["eventId"] as String)
        }
        if (properties.containsKey("timestamp")) {
            queryParameters["timestamp"] = listOf(properties["timestamp"] as String)
        }
        val values: MutableMap<String, Any?> = LinkedHashMap()
        // Only a Map that ArrayUtil does not treat as an array is used. Anything else leaves
        // values empty, so data serializes from "{}".
        if (properties["data"] != null && properties["data"]!! is Map<*, *> && !ArrayUtil.isArray(properties["data"])) {
            // putAll copies only the top level. Nested maps are the caller's own objects, so the
            // loop below changes them in place.
            values.putAll(properties["data"]!! as Map<String, Any?>)
            for (prop in ArrayUtil.getPropertiesFromObject(values)!!) {
                values[prop] = ArrayUtil.ensureArray(values[prop])
                if (values[prop] is List<*>) {
                    val pv = values[prop] as List<Any?>?
                    if (pv!!.isNotEmpty() && (pv[0] is Map<*, *> && pv[0] !is Date)) {
                        for (item in values[prop] as List<*>) {
                            if (item is Map<*, *>) {
                                val mutableVal = item as MutableMap<String, Any?>
                                for (prop2 in ArrayUtil.getPropertiesFromObject(item)!!) {
                                    mutableVal[prop2] = ArrayUtil.ensureArray(mutableVal[prop2])
                                }
                            }
                        }
                    }
                }
            }
        }
        // All of data becomes a single JSON string, which passes through ensureArray before being
        // sent.
        queryParameters["data"] = ArrayUtil.ensureArray(GsonBuilder().create().toJson(values)) as Collection<String>
        return RPCRequestCommand("createTimelineEvent", queryParameters, null)
    }
}
