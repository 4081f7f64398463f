/*
 * Holds the shared Gson instance that turns a response string into ElriFenResponse objects, and
 * the item-level readers that ElriFenResponseDeSerializer calls back into while walking that JSON.
 * getResponses is the public entry point: Gson dispatches to the registered deserializer, which
 * calls getInteraction, getConnection and getSegment for each array item. Those readers use
 * getParameters for the common id/value list format. Fields absent from the JSON keep their
 * defaults, which are mostly empty strings.
 */
package com.elrifen.impl

import com.elrifen.Connection
import com.elrifen.Segment
import com.elrifen.impl.connection.ElriFenResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

object ElriFenResponseParser {
    /**
     * The anonymous TypeToken subclass keeps the generic Collection<ElriFenResponse> type at
     * runtime, so Gson can match it to the registered deserializer.
     */
    private val RESPONSE_TYPE = object : TypeToken<Collection<ElriFenResponse>>() {

    }.type

    private var GSON: Gson

    //Registrera Gson
    init {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(ElriFenResponse::class.java, ElriFenResponseDeSerializer())
        gsonBuilder.registerTypeAdapter(
            RESPONSE_TYPE,
            ElriFenResponseDeSerializer()
        )
        // Built once, when the object is first used, and shared by all callers.
        GSON = gsonBuilder.create()
    }

    /**
     * Expects an array of objects, each with an "id" string and a "value" array of strings.
     * Example: [{"id":"color","value":["red","blue"]}] gives {color=[red, blue]}; a repeated id
     * keeps the last list.
     */
    private fun getParameters(parameters: JsonArray): Map<String, List<String>> {
        val parameterMap = HashMap<String, List<String>>()

        for (jsonElement in parameters) {
            val parameterData = jsonElement.asJsonObject
            val id = parameterData.get("id").asString
            val value = ArrayList<String>()
            for (valueElement in parameterData.get("value").asJsonArray) {
                value.add(valueElement.asString)
            }
            parameterMap[id] = value
        }
        return parameterMap
    }

    internal fun getConnection(connectionValue: JsonElement): Connection {
        var id = ""
        var connectionParameters: Map<String, List<String>> = HashMap()

        connectionValue.getAsJsonObject().entrySet().forEach { (connectionParameterName, connectionParameterValue) ->
            if (connectionParameterValue.isJsonPrimitive) {
                // Other primitive keys are ignored, and the id stays empty when the key is
                // missing.
                if ("id" == connectionParameterName) {
                    id = connectionParameterValue.asString
                }
            } else {
                // Each array element must be an object with a "parameter" array. The plus operator
                // builds a new map in which later ids override earlier ones across elements.
                if ("parameters".equals(connectionParameterName, ignoreCase = true)) {
                    connectionParameterValue.getAsJsonArray().forEach { connection ->
                        val parameters = connection.getAsJsonObject().get("parameter").asJsonArray
                        connectionParameters = connectionParameters + getParameters(parameters)
                    }

                }
            }

        }

        return ConnectionImpl(id, connectionParameters)
    }

    internal fun getSegment(segmentValue: JsonElement): Segment {
        var id: String = ""
        var name: String = ""

        // Only the primitive "id" and "name" entries are read; nested values are ignored.
        segmentValue.getAsJsonObject().entrySet().forEach { (segmentParameterName, segmentParameterValue) ->
            if (segmentParameterValue.isJsonPrimitive) {
                if ("id" == segmentParameterName) {
                    id = segmentParameterValue.asString
                } else if ("name" == segmentParameterName) {
                    name = segmentParameterValue.asString
                }

            }
        }
        return SegmentImpl(id, name)
    }

    internal fun getInteraction(interactionValue: JsonElement): Interaction {
        var id: String = ""
        var name: String = ""
        var interactionTypeId: String = ""
        var pluginClass: String = ""
        var pluginType: String = ""
        var positionName: String = ""
        var position: String = ""
        var dialogueId: String = ""
        var dialogueName: String = ""
        var defaultLocale: String? = null
        var parameters: MutableMap<String, Map<String, List<String>>> = HashMap()


        val interactionParameters = interactionValue.asJsonObject.entrySet()
        for ((interactionParameterName, interactionParameterValue) in interactionParameters) {
            if (interactionParameterValue.isJsonPrimitive) {
                // Keys are matched exactly and case-sensitively, including the "my"-prefixed ones,
                // and unknown keys are skipped. Unlike the other fields, defaultLocale stays null
                // when absent.
                when (interactionParameterName) {
                    "id" -> id = interactionParameterValue.asString
                    "name" -> name = interactionParameterValue.asString
                    "myInteractionTypeId" -> interactionTypeId = interactionParameterValue.asString
                    "pluginClass" -> pluginClass = interactionParameterValue.asString
                    "myPluginType" -> pluginType = interactionParameterValue.asString
                    "position" -> position = interactionParameterValue.asString
                    "positionName" -> positionName = interactionParameterValue.asString
                    "dialogueId" -> dialogueId = interactionParameterValue.asString
                    "dialogueName" -> dialogueName = interactionParameterValue.asString
                    "defaultLocale" -> defaultLocale = interactionParameterValue.asString
                }
            } else {
                if ("parameters".equals(interactionParameterName, ignoreCase = true)) {
                    // Each element supplies a "locale" and a "parameter" array, giving locale ->
                    // parameter id -> values; a repeated locale keeps the last one.
                    interactionParameterValue.getAsJsonArray().forEach { locale ->
                        val localeString = locale.getAsJsonObject().get("locale").asString
                        val parameterValue = locale.getAsJsonObject().get("parameter").asJsonArray
                        parameters[localeString] = getParameters(parameterValue)
                    }
                }
            }
        }
        // The arguments follow the Interaction constructor's order, with position ahead of
        // positionName.
        return Interaction(
            id,
            name,
            interactionTypeId,
            pluginClass,
            pluginType,
            position,
            positionName,
            dialogueId,
            dialogueName,
            defaultLocale,
            parameters
        )
    }

    fun getResponses(json: String): List<ElriFenResponse> {
        // The deserializer always builds an ArrayList, so the cast to List holds. Input that is
        // not a JSON array returns an empty list, and malformed JSON makes Gson throw.
        return GSON.fromJson<Any>(json, RESPONSE_TYPE) as List<ElriFenResponse>
    }

}
