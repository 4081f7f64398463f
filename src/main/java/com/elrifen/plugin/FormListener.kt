/*
 * Reads the form listener rules from the interaction context's parameters and, when loaded, brings
 * them into the current rule format before handing them to a FormListeningService, which links
 * form fields to profile properties. init must run first, because it stores the client and context
 * that every other method reads. The parsed rules are kept in a field, so getPreloadProperties can
 * report which profile properties are filled only when empty. onDestroy removes the event handlers
 * registered under this interaction's id.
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

/**
 * The FormListener plugin allows capturing data from active forms and saving those values in profile properties.
 */
class FormListener : Plugin {
    private val LOG = Logger.getInstance("FORM_LISTENER")
    private val PARAMETER_RULES = "form_listener_rules"
    private val PARAMETER_VERSION = "version"
    /**
     * Null until onLoad parses the rules parameter, and it stays null if parsing or migration
     * fails.
     */
    private var rules: JSONArray? = null
    private val TAG_RULES = "rules"
    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    /**
     * Only the first value of a parameter is used; a missing or empty value list gives null.
     */
    private fun getParameterValue(id: String): String? {
        val parameterValues = context.parameters.get(id)
        if (!parameterValues.isNullOrEmpty()) {
            return parameterValues[0]
        }
        return null
    }
    /**
     * Collects the profileProperty of each rule whose addset is exactly "set_if_empty"; rules
     * without profileProperty are skipped, and a null rules field gives an empty list.
     */
    private fun getProfilePropertiesFromParameters(): List<String> {
        val result : MutableList<String> = mutableListOf()
        rules?.let {
            (0 until it.length()).forEach {
                i ->
                val rule = it.getJSONObject(i)
                if (rule.has("profileProperty")) {
                    if (rule.optString("addset") == "set_if_empty") {
                        result.add(rule.getString("profileProperty"))
                    }
                }
            }
        }
        return result
    }

    private fun migrate(rulesJson: String) : JSONArray? {
        try {
            val version = getParameterValue(PARAMETER_VERSION)
            // Version "2" means the parameter is already a JSON array of rules; any other or
            // missing version is treated as the older format, an object holding a "rules" array.
            if (version != null && version == "2") {
                return JSONArray(rulesJson)
            } else {
                return migrateToV2(rulesJson)
            }
        } catch (e: JSONException) {
            LOG.error("Invalid json for: $PARAMETER_RULES", e)
            return null
        }
    }

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext
        // The event manager is obtained here with the client; onDestroy later fetches it with the
        // no-argument getInstance and casts it to ElriFenEventManagerImpl.
        ElriFenEventManager.getInstance(client)
    }

    override fun onLoad() {
        val rulesString = getParameterValue(PARAMETER_RULES)
        // Without a rules parameter no listeners or event registrations are created.
        if (!rulesString.isNullOrEmpty()) {
            try {
                rules = migrate(rulesString)
                if (rules == null) {
                    LOG.info("Rules are empty or unable to migrate to the newest format.")
                    return
                }

                val service = FormListeningService(elriFenClient, context.interactionId)
                service.applyRules(rules!!)
            } catch (e: JSONException) {
                LOG.error("Invalid json for: $PARAMETER_RULES", e)
                return
            }
        }
    }

    override fun onDestroy() {
        val eventManager = ElriFenEventManager.getInstance() as ElriFenEventManagerImpl
        // Uses the same interaction id that onLoad gave FormListeningService, so only this
        // interaction's handlers are cleared.
        eventManager.clearEventHandlers(context.interactionId)
    }

    override fun getPreloadProperties() : List<String> {
        var profileProperties: List<String> = listOf()
        // getPreloadProperties can be called before init, and reading the lateinit context then
        // would throw.
        if (this::context.isInitialized) {
            profileProperties = getProfilePropertiesFromParameters()
        }
        return profileProperties
    }

    /**
     * Example:
     * {"rules":[{"identifier":"r1","profileproperty":[{"profileproperty":"city"}],"converter":{"mappings":[{"o":"NY","c":"New
     * York","identifier":"m1"}]}}]} becomes
     * [{"id":"r1","profileProperty":"city","converter":{"mappings":[{...,"id":"m1","original":"NY","converted":"New
     * York"}]}}].
     */
    fun migrateToV2(rulesJson: String): JSONArray? {

        try {
            val rules: JSONArray = JSONObject(rulesJson).getJSONArray(TAG_RULES)

            val migratedRules = JSONArray()

            for (i in 0 until rules.length()) {
                val rule = rules[i] as JSONObject
                val migratedRule = JSONObject()
                migratedRule.put("id", rule["identifier"])
                // Only the first entry of the old profileproperty array is carried over.
                migratedRule.put("profileProperty", ((rule["profileproperty"] as JSONArray).get(0) as JSONObject)["profileproperty"])
                // The keys that applyRules reads carry over under their own names.
                for (key in listOf("formfield", "action", "addset")) migratedRule.putOpt(key, rule.opt(key))

                val converter = rule["converter"] as JSONObject
                val mappings = converter["mappings"] as JSONArray
                val updatedMappings = JSONArray()

                for (j in 0 until mappings.length()) {
                    val mapping = mappings[j] as JSONObject
                    // Each mapping is updated in place, so its old identifier, o and c keys remain
                    // next to the new ones.
                    mapping.put("id", mapping["identifier"])
                    mapping.put("original", mapping["o"])
                    mapping.put("converted", mapping["c"])
                    updatedMappings.put(mapping)
                }
                converter.put("mappings", updatedMappings)

                migratedRule.put("converter", converter)
                migratedRules.put(migratedRule)
            }
            return migratedRules
        } catch (e: JSONException) {
            this.LOG.error("Invalid json for: $PARAMETER_RULES", e)
            return null
        }
    }
}
