/*
 * Decides whether to capture interests for the current screen and, if so, runs the configured
 * keyword sources through an InterestRankerService. Configuration comes from the interaction
 * context's parameters, most of which are JSON text. init must run first because it sets the
 * lateinit client and context that onLoad, onDestroy and the restriction checks read;
 * getPreloadProperties is the only method that tolerates being called before init. onLoad checks
 * the URL restrictions against the client's screen name, builds the service, applies the sources
 * and saves only when scores changed, while onDestroy clears the event handlers kept under this
 * interaction's id.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.elrifen.plugin.util.ListenerUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InterestRankerListener : Plugin {

    private val LOG = Logger.getInstance("INTEREST_RANKER")

    private val PARAMETER_SOURCES = "keywordsSources"
    private val PARAMETER_STORE_IN_INTERESTS = "storeInInterests"
    private val PARAMETER_DETERMINATION = "interestsDetermination"
    private val PARAMETER_WHITELISTED = "whitelisted"
    private val PARAMETER_BLACKLISTED = "blacklisted"
    private val PARAMETER_RESTRICTIONS = "restrictions"

    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    /**
     * Only rules whose input type is "url" are evaluated, and with none of them the screen passes.
     * Example: two url rules giving [true, false] fail under the default "AND" operator but pass
     * under any other operator, such as "OR".
     */
    private fun passesRestrictions(): Boolean {
        val restrictions = getParameterValue(PARAMETER_RESTRICTIONS)
        if (restrictions.isNullOrEmpty()) {
            return true
        }

        // A malformed restrictions string throws JSONException here, which reaches the catch in
        // onLoad, so nothing is captured.
        val jsonObject = JSONObject(restrictions)
        val rules = jsonObject.optJSONArray("rules") ?: return true

        val results = mutableListOf<Boolean>()
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)
            val inputType = rule.optJSONObject("input")?.optString("type")
            if ("url" != inputType) {
                // We can only handle url rules for mobile
                LOG.warn("Ignoring restriction on '$inputType', not implemented for mobile")
                continue
            }
            results.add(matchesRestriction(rule))
        }

        if (results.isEmpty()) {
            return true
        }

        return if ("AND" == jsonObject.optString("operator", "AND")) {
            results.isEmpty() || results.all { it }
        } else {
            results.isNotEmpty() && results.any { it }
        }
    }

    /**
     * A rule matches when any word equals the screen name ("exactlyMatches") or is contained in it
     * ignoring case; "mustNot" inverts this. Example: screen "/Shop/Shoes" with word "shoes"
     * matches, so a "mustNot" rule returns false, and an empty screen name never matches.
     */
    private fun matchesRestriction(rule: JSONObject): Boolean {
        val screenName = this.elriFenClient.screenName
        val words = rule.optJSONArray("words")?.let { ListenerUtil.getStringList(it) } ?: emptyList()
        val exactMatch = "exactlyMatches" == rule.optString("operator")
        val matches =
            screenName.isNotEmpty() && words.any { w -> if (exactMatch) screenName == w else screenName.contains(w, true) }
        return if ("mustNot" == rule.optString("match")) !matches else matches
    }

    /**
     * Parameter values are lists and only the first entry is used; the result is null when the key
     * is absent or its list is empty.
     */
    private fun getParameterValue(id: String): String? {
        return this.context.parameters[id]?.firstOrNull()
    }

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext

        // The manager is obtained with the client here, before any service registers events; the
        // returned instance is not kept.
        ElriFenEventManager.getInstance(client)
    }

    override fun onLoad() {
        val sources = getParameterValue(PARAMETER_SOURCES)
        if (sources.isNullOrEmpty()) {
            return
        }

        try {
            if (!passesRestrictions()) {
                LOG.info("The screen does not conform to the restrictions: not capturing anything")
                return
            }

            val whitelisted = getParameterValue(PARAMETER_WHITELISTED)
            // The blacklist takes every value of its parameter, unlike the others, and a missing
            // determination becomes "", which the service treats as its default mode.
            val service = InterestRankerService(
                this.elriFenClient,
                this.context,
                getParameterValue(PARAMETER_DETERMINATION) ?: "",
                if (whitelisted.isNullOrEmpty()) null else JSONArray(whitelisted),
                this.context.parameters[PARAMETER_BLACKLISTED] ?: emptyList()
            )
            // A sources value that is not a JSON array throws here and ends in the catch below, so
            // nothing is saved.
            service.applyRules(JSONArray(sources))

            if (service.isChanged()) {
                service.save()
            }
        } catch (e: JSONException) {
            LOG.error("Invalid json for: $PARAMETER_SOURCES", e)
        }
    }

    override fun onDestroy() {
        // Handlers are cleared by interaction id, the same id the service passes to its base class
        // when it subscribes.
        val eventManager = ElriFenEventManager.getInstance() as ElriFenEventManagerImpl
        eventManager.clearEventHandlers(this.context.interactionId)
    }

    override fun getPreloadProperties(): List<String> {
        // This can be called before init has set the context, so it returns nothing rather than
        // failing.
        if (!this::context.isInitialized) {
            return emptyList()
        }

        val preloadProperties = getParameterValue(PARAMETER_STORE_IN_INTERESTS)
        return if (preloadProperties.isNullOrEmpty()) {
            // If the Interests Ranker has no preload properties, nothing can be loaded for it
            emptyList()
        } else try {
            // Expects an array of objects carrying "property". Example:
            // [{"property":"a"},{"x":1},"s"] gives ["a"], because the second yields "" and is
            // filtered out, and the third is not an object.
            val propertiesArray = JSONArray(preloadProperties)
            val propertyNames = mutableListOf<String>()
            for (i in 0 until propertiesArray.length()) {
                val propertyName = propertiesArray.optJSONObject(i)?.optString("property")
                propertyName?.let { propertyNames.add(it) }
            }
            propertyNames.filterTo(mutableListOf()) { it.isNotEmpty() }
        } catch (e: JSONException) {
            LOG.error("Invalid json for: $PARAMETER_STORE_IN_INTERESTS", e)
            emptyList()
        }
    }
}
