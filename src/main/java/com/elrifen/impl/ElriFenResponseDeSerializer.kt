/*
 * Converts a JSON array of responses into ElriFenResponse objects by walking each element's
 * entries by their shape rather than through a fixed field mapping. Primitives at the top level go
 * to a flat map. Objects become namespaces whose primitive entries form a per-namespace map. The
 * nested "interactions", "connections" and "segments" arrays are passed to ElriFenResponseParser
 * one item at a time. Results from all namespaces of one element are pooled into a single set of
 * lists and maps for one ElriFenResponse.
 */
package com.elrifen.impl

import com.elrifen.Connection
import com.elrifen.Segment
import com.elrifen.impl.connection.ElriFenResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Turns a JSON array of response objects into a list, one ElriFenResponse per element, in array
 * order.
 */
class ElriFenResponseDeSerializer : JsonDeserializer<Collection<ElriFenResponse>> {
    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): Collection<ElriFenResponse> {
        val responses = ArrayList<ElriFenResponse>()
        // Any other top-level shape, such as a single object, gives an empty list rather than an
        // error.
        if (json.isJsonArray) {
            for (element in json.asJsonArray) {
                responses.add(single(element))
            }
        }
        return responses
    }

    companion object {
        /**
         * Top-level primitive entries go to responseProperties. Every other entry is treated as a
         * namespace and must be a JSON object, since asJsonObject throws on arrays and JSON null.
         */
        private fun single(json: JsonElement): ElriFenResponse {
            val responseProperties = HashMap<String, String>()
            // Holds two kinds of entry in one key space: each namespace's primitive map, keyed by
            // namespace name, and the object-valued entries of any "properties" block, keyed by
            // property name.
            val nameSpaceProperty = HashMap<String, Map<String, String>>()
            val properties = HashMap<String, List<String>>()

            // These lists and the properties map are shared by all namespaces of one element, so
            // items from several namespaces end up together.
            val interactions = ArrayList<Interaction>()
            val connections = ArrayList<Connection>()
            val segments = ArrayList<Segment>()

            for ((name, value) in json.asJsonObject.entrySet()) {
                if (value.isJsonPrimitive) {
                    responseProperties[name] = value.asString
                } else {

                    val namespaceProperty = HashMap<String, String>()

                    val namespace = value.asJsonObject.entrySet()

                    for ((namespaceName, namespaceValue) in namespace) {

                        if (namespaceValue.isJsonPrimitive) {
                            namespaceProperty[namespaceName] = namespaceValue.asString
                        } else {

                            // Non-primitive entries under any other name are skipped.
                            when (namespaceName) {
                                "interactions" ->
                                    for (interactionValue in namespaceValue.asJsonArray) {
                                        // A bare primitive inside these arrays is not parsed as an
                                        // item. It is stored in responseProperties under the
                                        // namespace name, and a later one replaces an earlier one.
                                        // Example: ns1 holding segments [{"id":"s","name":"n"},
                                        // "x"] yields one segment and responseProperties["ns1"] =
                                        // "x".
                                        if (interactionValue.isJsonPrimitive) {
                                            responseProperties[name] = interactionValue.asString
                                            continue
                                        }
                                        interactions.add(ElriFenResponseParser.getInteraction(interactionValue))
                                    }
                                "connections" ->
                                    for (connectionValue in namespaceValue.asJsonArray) {
                                        if (connectionValue.isJsonPrimitive) {
                                            responseProperties[name] = connectionValue.asString
                                            continue
                                        }
                                        connections.add(ElriFenResponseParser.getConnection(connectionValue))
                                    }
                                "segments" ->
                                    for (segmentValue in namespaceValue.asJsonArray) {
                                        if (segmentValue.isJsonPrimitive) {
                                            responseProperties[name] = segmentValue.asString
                                            continue
                                        }
                                        segments.add(ElriFenResponseParser.getSegment(segmentValue))
                                    }
                                "properties" -> {
                                    // Array values become string lists in properties, and any
                                    // other value is read as an object of string pairs. A later
                                    // namespace with the same property name replaces the earlier
                                    // entry.
                                    for ((propertyName, propertyValue) in namespaceValue.asJsonObject.entrySet()) {
                                        if (propertyValue.isJsonArray) {
                                            val valueList = ArrayList<String>()
                                            for (element in propertyValue.asJsonArray) {
                                                valueList.add(element.asString)
                                            }
                                            properties[propertyName] = valueList
                                        } else {
                                            val hashMap = HashMap<String, String>()
                                            for (jsonElement in propertyValue.asJsonObject.entrySet()) {
                                                hashMap[jsonElement.key] = jsonElement.value.asString
                                            }
                                            nameSpaceProperty[propertyName] = hashMap
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Written after the loop, so it replaces a "properties" object entry with the
                    // namespace's own name. A namespace with no primitive entries still gets an
                    // empty map.
                    nameSpaceProperty[name] = namespaceProperty
                }
            }
            return ElriFenResponse(
                responseProperties,
                nameSpaceProperty,
                properties,
                interactions,
                connections,
                segments
            )
        }
    }

}
