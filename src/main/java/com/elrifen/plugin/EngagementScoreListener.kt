/*
 * Applies engagement rules, passed as JSON in the interaction parameters, to one profile property
 * through an EngagementService and saves the result when the plugin loads. init must run first,
 * since every other method reads the lateinit client and context it stores.
 * getProfilePropertyFromRules picks the target property and, as a side effect, appends every
 * property it sees to preLoadProperties, which getPreloadProperties resets and returns. onDestroy
 * clears the event handlers registered under this interaction's id.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EngagementScoreListener : Plugin {

    private val LOG = Logger.getInstance("ENGAGEMENT_SCORE")

    private val PARAMETER_RULES = "engagement_rules"
    private val PARAMETER_PROPERTY = "property"
    private val TAG_RULES = "rules"
    private val TAG_PROFILE_PROPERTY = "profileproperty"
    private val PROPERTY_RULES = "propertyRules"
    private val DECAY = "decay"

    private val preLoadProperties: MutableList<String> = ArrayList()

    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    /**
     * Returns only the first value listed for id; gives null when the map is null, the key is
     * absent or its list is empty.
     */
    private fun getParameterValue(
        parameters: Map<String, List<String>>?,
        id: String
    ): String? {
        if (parameters == null) {
            return null
        }

        val value = parameters[id]
        return if (value != null && value.isNotEmpty()) {
            value[0]
        } else null
    }

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext
        // setup the event manager
        ElriFenEventManager.getInstance(client)
    }

    override fun onLoad() {
        try {
            val engagementRules = getParameterValue(context.parameters, PARAMETER_RULES)
            if (engagementRules == null) {
                LOG.error("Invalid json for: $PARAMETER_RULES or $PARAMETER_PROPERTY")
                return
            }
            val jsonObj = JSONObject(engagementRules)
            val rules = jsonObj.getJSONArray(TAG_RULES)

            // Also appends the parsed properties to preLoadProperties as a side effect; when it
            // returns null, nothing is applied or saved.
            val profileProperty = getProfilePropertyFromRules(context.parameters)
            if (profileProperty != null) {

                val engagementScore = EngagementService(
                    elriFenClient,
                    context,
                    profileProperty,
                    false,
                    emptyList(),
                    false
                )
                // Rules are applied before save, so the saved state includes them.
                engagementScore.applyEngagementRules(rules)
                engagementScore.save()
            }
        } catch (e: JSONException) {
            LOG.error("Invalid json for: $PARAMETER_RULES or $PARAMETER_PROPERTY", e)
        }
    }

    override fun onDestroy() {
        val eventManager = ElriFenEventManager.getInstance()
        (eventManager as ElriFenEventManagerImpl)
            .clearEventHandlers(context.interactionId)
    }

    override fun getPreloadProperties(): List<String> {
        // Cleared first because getProfilePropertyFromRules only appends, so repeated calls would
        // otherwise return duplicates.
        preLoadProperties.clear()
        try {
            getProfilePropertyFromRules(context.parameters)
        } catch (e: JSONException) {
            // On a parse error, the entries added before the failure are still returned.
            LOG.error("Invalid json for: $PARAMETER_RULES or $PARAMETER_PROPERTY", e)
        }
        return preLoadProperties.toList()
    }

    @Throws(JSONException::class)
    fun getProfilePropertyFromRules(parameters: Map<String, List<String>>?): String? {
        val engagementRules = getParameterValue(parameters, PROPERTY_RULES)

        if (engagementRules != null) {
            val rules = JSONArray(engagementRules)
            var decay = 0
            var chosenProfileProperty: String? = null
            // Keeps the rule with the largest positive decay, and the first one wins a tie: decays
            // [0, 3, 5, 5] choose index 2. Zero, negative or missing decay is never chosen, so
            // all-zero input returns null.
            for (i in 0 until rules.length()) {
                val rule = rules.getJSONObject(i)
                // A missing profileproperty gives an empty string, which is still added to the
                // preload list.
                val profileProperty = rule.optString(TAG_PROFILE_PROPERTY)
                val ruleDecay = rule.optInt(DECAY)
                preLoadProperties.add(profileProperty)
                if (ruleDecay == 0) {
                    continue
                }
                if (ruleDecay > decay) {
                    decay = ruleDecay
                    chosenProfileProperty = profileProperty
                }
            }
            return chosenProfileProperty
        }
        // Used only when propertyRules is absent. It throws JSONException if the parameter is
        // missing too, or if the first entry lacks profileproperty.
        val property = (JSONArray(getParameterValue(parameters, PARAMETER_PROPERTY) ?: "")[0]
                as JSONObject).getString(TAG_PROFILE_PROPERTY)
        preLoadProperties.add(property)
        return property
    }
}
