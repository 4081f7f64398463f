/*
 * A small working replacement of the ElriFen personalization server, for the example and the
 * tests; it is not the real server. It answers the RPC and REST calls that the SDK makes, on
 * 127.0.0.1 at the port that -Delrifen.port gives (0, the default, takes a free one and prints it).
 * Profiles, event counts, timeline events and recommendation statistics are kept in memory; the
 * interactions, segment rules, property labels, store items and geofences come from the data file
 * (-Delrifen.data, default stubs/server-data.json).
 */
package com.elrifen.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ElriFenServer(
    port: Int = Integer.getInteger("elrifen.port", 0),
    dataFile: File = File(System.getProperty("elrifen.data", "stubs/server-data.json")),
) {
    class Profile(val id: String) {
        val properties = LinkedHashMap<String, MutableList<String>>()

        /** interaction id -> event type (VIEW, CLICK, CONVERSION) -> count */
        val eventCounts = LinkedHashMap<String, MutableMap<String, Int>>()
        val timeline = ArrayList<JsonObject>()
    }

    /** One RPC command or REST call as it arrived. */
    data class Received(val method: String, val params: JsonObject, val query: Map<String, String>, val screenName: String?)

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val profiles = ConcurrentHashMap<String, Profile>()
    val received = CopyOnWriteArrayList<Received>()

    /** store id -> item id -> action -> count */
    val recommendationStats = ConcurrentHashMap<String, MutableMap<String, MutableMap<String, Int>>>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
    }

    fun start(): ElriFenServer {
        server.start()
        println("ElriFen server replacement listening on $url")
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
        val body = exchange.requestBody.readBytes().decodeToString()
        val answer = synchronized(this) {
            when {
                path.startsWith("/DG/") && path.contains("/rest/rpc/json") ->
                    rpc(path.removePrefix("/DG/").substringBefore("/"), exchange, query, body)
                path.startsWith("/rest/v2/recommendations") -> recommendations(path.endsWith("/stats"), query, body)
                path.startsWith("/rest/v2/custom/frontend/") && path.endsWith("/events") -> geofenceEvents(path, query)
                else -> null
            }
        }
        val bytes = answer?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun rpc(domainGroup: String, exchange: HttpExchange, query: Map<String, String>, body: String): String {
        // The referer is app://<appId>[/<screenName>]; the profile travels as the BCSessionID cookie.
        val screenName = exchange.requestHeaders.getFirst("referer").orEmpty().removePrefix("app://").substringAfter("/", "").ifEmpty { null }
        val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";")
            .associate { it.substringBefore("=").trim() to it.substringAfter("=", "") }
        var profile = cookies["BCSessionID"]?.let { profiles[it] }
        val answers = JsonArray()
        for (element in JsonParser.parseString(body).asJsonArray) {
            val command = element.asJsonObject
            val method = command.get("method").asString
            val params = command.getAsJsonObject("params")
            received.add(Received(method, params, query, screenName))
            println("ElriFen server replacement: $method $params ${if (query.containsKey("username")) query else ""}")
            val answer = JsonObject()
            val result = JsonObject()
            answer.addProperty("id", command.get("id").asString)
            answer.add("result", result)
            when (method) {
                "getProfile" -> {
                    val current = profile ?: Profile(UUID.randomUUID().toString()).also { profiles[it.id] = it }
                    profile = current
                    answer.addProperty("profileId", current.id)
                    result.addProperty("domainGroupId", domainGroup)
                }
                "getProperties" -> {
                    val names = params.strings("property")
                    val properties = JsonObject()
                    profile?.properties?.filterKeys { names.isEmpty() || it in names }?.forEach { (name, values) ->
                        properties.add(name, JsonArray().apply { values.forEach { add(it) } })
                    }
                    result.add("properties", properties)
                }
                "setProperties", "addProperties", "incrementProperties" ->
                    for ((name, values) in params.getAsJsonObject("properties").entrySet()) {
                        val current = profile?.properties?.getOrPut(name) { ArrayList() } ?: continue
                        val given = values.asJsonArray.map { it.asString }
                        when (method) {
                            "setProperties" -> current.clear()
                            "incrementProperties" -> {
                                val sum = given.sumOf { it.toDouble() } + (current.firstOrNull()?.toDoubleOrNull() ?: 0.0)
                                current.clear()
                                current.add(if (sum % 1.0 == 0.0) sum.toLong().toString() else sum.toString())
                                continue
                            }
                        }
                        given.filterNot { it in current }.forEach { current.add(it) }
                    }
                "createEvent" -> {
                    val type = params.strings("type").firstOrNull().orEmpty()
                    val interaction = params.strings("interaction").firstOrNull()
                    if (interaction != null) {
                        profile?.eventCounts?.getOrPut(interaction) { LinkedHashMap() }?.merge(type, 1, Int::plus)
                    } else {
                        params.strings("timelineContext").firstOrNull()?.let { context ->
                            profile?.timeline?.add(JsonObject().apply { addProperty("type", type); addProperty("data", context) })
                        }
                        val interactions = if (type == "PAGEVIEW") data.getAsJsonObject("screens")?.get(screenName.orEmpty())
                        else data.getAsJsonObject("events")?.get(type)
                        result.add("interactions", interactions ?: JsonArray())
                        result.add("connections", data.get("connections") ?: JsonArray())
                        result.add("segments", segments(profile))
                    }
                }
                "createTimelineEvent" -> (profiles[params.strings("profile").firstOrNull()] ?: profile)?.timeline?.add(params)
                "deleteProfile" -> {
                    profile?.let { profiles.remove(it.id) }
                    profile = null
                    answer.addProperty("domainGroupId", domainGroup)
                }
                "getPropertyLabels" -> data.getAsJsonObject("labels")?.entrySet()?.forEach { (name, labels) -> answer.add(name, labels) }
            }
            answers.add(answer)
        }
        return answers.toString()
    }

    /**
     * The segments whose rule the profile's properties meet: a number at least as high, a value it
     * holds, or, when the rule gives neither, any value.
     */
    private fun segments(profile: Profile?): JsonArray {
        val segments = JsonArray()
        for (rule in data.getAsJsonArray("segments") ?: JsonArray()) {
            val values = profile?.properties?.get(rule.string("property")).orEmpty()
            val number = rule.asJsonObject.get("atLeast")
            val value = rule.asJsonObject.get("value")?.asString
            val meets = when {
                number != null -> (values.firstOrNull()?.toDoubleOrNull() ?: 0.0) >= number.asDouble
                value != null -> value in values
                else -> values.isNotEmpty()
            }
            if (meets) segments.add(JsonObject().apply { addProperty("id", rule.string("id")); addProperty("name", rule.string("name")) })
        }
        return segments
    }

    /**
     * Stats count each action per store and item. A recommendations request answers, per rule id,
     * the store's items that carry every filter of the rule (a SHOW filter X comes as X_ONLY), at
     * most count of them.
     */
    private fun recommendations(stats: Boolean, query: Map<String, String>, body: String): String {
        val storeId = query["storeId"].orEmpty()
        if (stats) {
            // The item ids come as a list's text, e.g. "[a, b]".
            val items = query["itemId"].orEmpty().removeSurrounding("[", "]").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val store = recommendationStats.getOrPut(storeId) { LinkedHashMap() }
            items.forEach { store.getOrPut(it) { LinkedHashMap() }.merge(query["action"].orEmpty(), 1, Int::plus) }
            println("ElriFen server replacement: recommendation stats $query")
            return "{\"recorded\":${items.size}}"
        }
        val items = data.getAsJsonObject("stores")?.getAsJsonArray(storeId)?.map { it.asJsonObject }.orEmpty()
        val answer = JsonObject()
        for (rule in JsonParser.parseString(body).asJsonArray.map { it.asJsonObject }) {
            val filters = rule.getAsJsonArray("filters")?.map { it.asString.removeSuffix("_ONLY") }.orEmpty()
            val matching = items.filter { item -> filters.all { filter -> item.strings("labels").contains(filter) } }
            val count = rule.get("count")?.takeUnless { it.isJsonNull }?.asInt?.takeIf { it > 0 } ?: matching.size
            answer.add(rule.string("id"), JsonArray().apply { matching.take(count).forEach { add(it) } })
        }
        println("ElriFen server replacement: recommendations $query -> $answer")
        return answer.toString()
    }

    /** The events of the geofences whose circle (radius in metres) holds the given position. */
    private fun geofenceEvents(path: String, query: Map<String, String>): String {
        val latitude = query["latitude"]?.toDoubleOrNull() ?: 0.0
        val longitude = query["longitude"]?.toDoubleOrNull() ?: 0.0
        val events = JsonArray()
        for (fence in data.getAsJsonArray("geofences") ?: JsonArray()) {
            val f = fence.asJsonObject
            if (distance(latitude, longitude, f.get("latitude").asDouble, f.get("longitude").asDouble) <= f.get("radius").asDouble) {
                events.add(JsonObject().apply { addProperty("name", f.get("event").asString) })
            }
        }
        println("ElriFen server replacement: ${path.removePrefix("/rest/v2/")} $query -> $events")
        return events.toString()
    }

    private fun distance(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Double {
        val a = sin(Math.toRadians(latitude2 - latitude1) / 2).pow(2) +
            cos(Math.toRadians(latitude1)) * cos(Math.toRadians(latitude2)) * sin(Math.toRadians(longitude2 - longitude1) / 2).pow(2)
        return 6371000 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private fun JsonElement.string(name: String): String = asJsonObject.get(name)?.asString.orEmpty()

    private fun JsonObject.strings(name: String): List<String> =
        getAsJsonArray(name)?.filterNot { it.isJsonNull }?.map { it.asString }.orEmpty()
}
