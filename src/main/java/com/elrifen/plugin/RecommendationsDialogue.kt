/*
 * Reads this interaction's parameters on load, turns the JSON rules into a recommendations request
 * map, fetches recommendations in the client's coroutine scope and publishes the result as an
 * event carrying the interaction id, position name and store id. init must run before onLoad,
 * which needs the client and context it stores. getRules and the query builders rely on rules and
 * storeId set in onLoad. getPreloadProperties also works before onLoad by parsing the rules
 * itself, and it collects the metadata filter properties of the rules.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.RecommendationsDialogueEvent
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public class RecommendationsDialogue : Plugin {
    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    /**
     * Parameter key whose first value holds the rules as a JSON array.
     */
    private val TAG_RULES = "rules"
    var manualViewCounting: Boolean = false
    /**
     * A missing or non-integer parameter leaves this at 0, which keeps it out of the request.
     */
    var frequencyCap: Int = 0
    var imageHeight: Int = 0
    var imageWidth: Int = 0
    lateinit var storeId: String

    /**
     * Set in onLoad; getRules reads it, so calling it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rules: JSONArray

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext

        ElriFenEventManager.getInstance(client)
    }


    override fun onLoad() {
        // A missing rules parameter becomes an empty string, which JSONArray rejects with
        // JSONException, so onLoad fails before anything is fetched.
        rules = parseRules()
        storeId = getParameterValue("storeId")
        // For example, "abc" or a missing value gives 0.
        frequencyCap = getParameterValue("frequencyCap").toIntOrNull() ?: 0
        imageWidth = getParameterValue("imageWidth").toIntOrNull() ?: 0
        imageHeight = getParameterValue("imageHeight").toIntOrNull() ?: 0
        // Only "true", in any case, gives true; a missing value gives false.
        manualViewCounting = getParameterValue("manualViewCounting").toBoolean()

        // This needs the client to be a ElriFenClientImpl; any other implementation throws
        // ClassCastException.
        val client = elriFenClient as ElriFenClientImpl
        // The fetch runs asynchronously, so onLoad returns before the event is published; a null
        // result is published as it is.
        client.scope.launch {
            val result = getItems()
            elriFenClient.eventManager.publish(
                RecommendationsDialogueEvent(
                    context.interactionId,
                    context.positionName,
                    storeId,
                    result
                )
            )
        }
    }

    override fun onDestroy() {
    }


    override fun getPreloadProperties(): List<String> {
        // Reuses the rules parsed by onLoad when there are some; otherwise it parses them now, and
        // missing or malformed rules give no properties instead of an exception.
        return if (::rules.isInitialized) getProperties(rules) else {
            try {
                getProperties(parseRules())
            } catch (e: JSONException) {
                emptyList()
            }
        }
    }

    /**
     * Builds the request parameters from the fields set in onLoad and hands them to the client.
     */
    private suspend fun getItems(): String? {
        val params = getQueryStringParametersForRecommendations()
        val client = elriFenClient as ElriFenClientImpl
        return client.getRecommendations(params)
    }

    internal fun parseRules() = JSONArray(getParameterValue(TAG_RULES))

    internal fun getQueryStringParametersForRecommendations(): Map<String, Any> {
        val qs = mutableMapOf<String, Any>()

        // An empty storeId yields an empty map, so none of the fields below are sent.
        if (storeId.isEmpty()) {
            return qs
        }
        qs["storeId"] = storeId
        // A profile without an id is sent as an empty string.
        qs["profileId"] = elriFenClient.profile.id ?: ""
        qs["debug"] = elriFenClient.configuration.isDebugMode

        // Zero or negative values are left out; for example, frequencyCap 0 means no frequencyCap
        // key.
        if (frequencyCap > 0) {
            qs["frequencyCap"] = frequencyCap
        }
        if (imageWidth > 0) {
            qs["imageWidth"] = imageWidth
        }
        if (imageHeight > 0) {
            qs["imageHeight"] = imageHeight
        }
        // Sent on every request with a store, unlike the numeric options above.
        qs["manualViewCounting"] = manualViewCounting
        qs["request"] = getRules()

        return qs
    }

    /**
     * Each rule becomes one map. A rule with isFallback true gets the id "default" and a null
     * count; any other rule uses its own id, and its count comes from amount, or 0 when amount is
     * absent. A rule without isFallback, or a non-fallback rule without an id, throws
     * JSONException.
     */
    internal fun getRules(): List<Map<String, Any?>> {
        val rulesMap: List<JSONObject> = buildList {
            for (i in 0 until rules.length()) {
                add(rules.getJSONObject(i))
            }
        }

        return rulesMap.map {
            mapOf(
                "id" to if (it.getBoolean("isFallback")) "default" else it.getString("id"),
                "filters" to getRuleFilters(it),
                "boosts" to getBoostFilters(it),
                "count" to if (it.getBoolean("isFallback")) null else it.optInt("amount")
            )
        }
    }

    /**
     * Example: {id BRAND, filterType SHOW} gives BRAND_ONLY, {id IN_STOCK, filterType SHOW} gives
     * IN_STOCK, and any other filterType keeps the id unchanged. A rule without filters gives an
     * empty list.
     */
    internal fun getRuleFilters(rule: JSONObject): List<String> {
        val filters = mutableListOf<String>()

        if (rule.has("filters")) {
            val ruleFilters = rule.getJSONArray("filters")
            val ruleFiltersMap = buildList {
                for (i in 0 until ruleFilters.length()) {
                    add(ruleFilters.getJSONObject(i))
                }
            }
            // "SHOW" filters (except IN_STOCK) are sent with an "_ONLY" suffix
            val filterResult = ruleFiltersMap.map {
                "${it.getString("id") + if (it.getString("filterType") == "SHOW" && it.getString("id") != "IN_STOCK") "_ONLY" else ""}"
            }

            filters.addAll(filterResult)
        }

        return filters
    }

    /**
     * Returns the rule's algorithm objects themselves. A rampUp that is JSON null is removed, so
     * the request has no rampUp key rather than a null one. This edits the JSONObjects taken from
     * rules.
     */
    internal fun getBoostFilters(rule: JSONObject): List<JSONObject> {
        if (!rule.has("algorithms")) return emptyList()

        val boostFilters = rule.getJSONArray("algorithms")
        val boostFiltersMap = buildList {
            for (i in 0 until boostFilters.length()) {
                add(boostFilters.getJSONObject(i))
            }
        }

        return boostFiltersMap.map {
            if (!it.has("rampUp") || it.isNull("rampUp"))
                it.remove("rampUp")
            it
        }
    }

    /**
     * Only the first value of a multi-valued parameter counts; a missing parameter gives an empty
     * string.
     */
    internal fun getParameterValue(id: String): String =
        context.parameters[id]?.firstOrNull() ?: ""

    /**
     * Walks every rule and its metaDataFilters and keeps each non-empty property string, in order
     * and with duplicates. Entries that are not objects, or lists that are not arrays, are skipped
     * rather than throwing.
     */
    internal fun getProperties(rules: JSONArray): List<String> = buildList {
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i)
            rule?.let {
                if (it.has("metaDataFilters")) {
                    val metaDataFilters = it.optJSONArray("metaDataFilters")

                    metaDataFilters?.let {
                        for (x in 0 until metaDataFilters.length()) {
                            val metaDataFilter = metaDataFilters.optJSONObject(x)
                            metaDataFilter?.let {
                                val property = it.optString("property", "")
                                if (property.isNotEmpty()) add(property)
                            }
                        }
                    }
                }
            }
        }
    }
}
