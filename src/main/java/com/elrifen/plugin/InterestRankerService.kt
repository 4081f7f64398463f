/*
 * Turns the current URL and incoming events into interest keywords, and adds each rule's points to
 * them in an EngagementService. applyRules walks the selected sources: "urlRanker" rules are
 * scored at once against the client's screen name, while "eventRanker" rules are registered and
 * later matched in handleEvent when AdvancedEvents arrive after subscribeListeners. Every scored
 * value first passes through applyDetermination, which maps it through the whitelist built at
 * construction, filters it against the blacklist, or only drops empty strings. URL points are
 * written only when the caller calls save, while event points are saved after each handled event.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.events.AdvancedEvent
import com.elrifen.plugin.events.Event
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen-name parts of this length or longer are discarded.
 */
private const val MAX_PART_LENGTH = 30

class InterestRankerService(
    elriFenClient: ElriFenClient,
    context: InteractionContext,
    private val determination: String,
    whitelist: JSONArray?,
    private val blacklist: List<String>
) : EventServiceBase(elriFenClient, context.interactionId) {

    private val LOG: Logger = Logger.getInstance("BC_INTEREST_RANKER")

    /**
     * All points accumulate here, and isChanged and save delegate to it.
     */
    private val scores = EngagementService(elriFenClient, context, context.interactionId, true, emptyList(), true)

    /**
     * Keys are normalized names and values are the whitelist values they stand for.
     */
    private val whitelistMapping: Map<String, List<String>>

    companion object {

        // Example: {"value":"Running Shoes","subInterests":["sneakers"]} adds "runningshoes" and
        // "sneakers", both mapping to ["Running Shoes"]. Entries that are not objects or have an
        // empty value are skipped, and a name shared by two items maps to both values.
        private fun getWhitelistMapping(whitelist: JSONArray?): Map<String, List<String>> {
            val mapping = LinkedHashMap<String, MutableList<String>>()
            for (i in 0 until (whitelist?.length() ?: 0)) {
                val whitelistItem = whitelist?.optJSONObject(i) ?: continue
                val value = whitelistItem.optString("value")
                if (value.isEmpty()) {
                    continue
                }

                val keywords = whitelistItem.optJSONArray("subInterests")
                val names = mutableListOf(value)
                for (keywordIdx in 0 until (keywords?.length() ?: 0)) {
                    keywords?.optString(keywordIdx)?.let { names.add(it) }
                }

                for (name in names) {
                    mapping.getOrPut(normalize(name)) { ArrayList() }.add(value)
                }
            }
            return mapping
        }

        // Lowercases and removes only plain spaces, e.g. "Running Shoes" becomes "runningshoes".
        private fun normalize(interest: String): String {
            return interest.lowercase(Locale.ROOT).replace(" ", "")
        }

        /**
         * Extracts the parts of a url path, given a certain url level
         *
         * @param screenName the url path
         * @param level      the url level: 'ALL' or a number
         * @return the cleaned parts
         */
        fun getScreenNameParts(screenName: String?, level: String?): List<String> {
            if (screenName.isNullOrEmpty() || level.isNullOrEmpty()) {
                return emptyList()
            }

            // Example: "/shop/shoes/air.html" with "ALL" gives ["shop","shoes","air"], and with
            // "2" gives ["shoes"]. A level of 0, one past the last part or a non-number gives an
            // empty list. Numeric parts such as "123", "index" and empty parts left by a trailing
            // slash are dropped.
            val parts = screenName.removePrefix("/").split("/")
            val cleanedParts = if ("ALL" == level) {
                parts
            } else {
                val pos = level.toIntOrNull()
                listOfNotNull(pos?.let { parts.getOrNull(it - 1) })
            }.map { it.substringBefore(".") }
            return cleanedParts.filterTo(ArrayList()) {
                it.isNotEmpty() && it.length < MAX_PART_LENGTH && it.toDoubleOrNull() == null && it != "index"
            }
        }
    }

    init {
        whitelistMapping = getWhitelistMapping(whitelist)
    }

    /**
     * A rule whose urlLevel yields no parts scores nothing, and each PAGEVIEW scoring entry adds
     * its points to every part. A rules element that is not an object throws JSONException to the
     * caller.
     */
    private fun applyUrlRules(rules: JSONArray) {
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)
            getScreenNameParts(this.elriFenClient.screenName, rule.optString("urlLevel")).takeIf { it.isNotEmpty() }?.let { parts ->
                rule.forEachScoringBehavior("PAGEVIEW") { points ->
                    this.addPoints(parts, points)
                }
            }
        }
    }

    /**
     * Only rules that name both an event and a context property are registered, keyed to the
     * AdvancedEvent class name.
     */
    private fun registerEventRules(rules: JSONArray) {
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)

            val eventName = rule.optString("eventName")
            val contextProperty = rule.optString("contextProperty")
            if (eventName.isNullOrEmpty() || contextProperty.isNullOrEmpty()) {
                LOG.warn("No event name or context property defined: ignoring this rule")
                continue
            }
            registerEvent(rule, AdvancedEvent::class.java.name)
        }
    }

    /**
     * The value of the rule's contextProperty in the event is scored as a single keyword. The rule
     * is ignored when the event name differs, a filter fails or that property is absent.
     */
    private fun handleEventRule(rule: JSONObject, event: AdvancedEvent) {
        if (rule.optString("eventName") != event.eventName || !this.matchesContextFilters(rule, event.contextMap)) {
            return
        }

        val contextValue = event.contextMap[rule.optString("contextProperty")] ?: return
        rule.forEachScoringBehavior("EVENT") { points ->
            this.addPoints(listOf(contextValue), points)
        }
    }

    /**
     * Every filter that names a property must match exactly and case-sensitively. Example: value
     * "shoes" against context "Shoes" fails, and a missing context key never equals the string.
     */
    private fun matchesContextFilters(rule: JSONObject, contextMap: Map<String, String>): Boolean {
        val contextFilters = rule.optJSONArray("contextFilters") ?: return true
        for (i in 0 until contextFilters.length()) {
            val contextFilter = contextFilters.getJSONObject(i)
            val property = contextFilter.optString("property")
            if (property.isNullOrEmpty()) {
                continue
            }

            if (contextMap[property] != contextFilter.optString("value")) {
                return false
            }
        }
        return true
    }

    /**
     * Points are read as text and parsed as an integer. "5" or 5 adds 5, while "2.5", a missing
     * value or 0 is skipped, and negative values are kept.
     */
    private fun JSONObject.forEachScoringBehavior(behavior: String, action: (Int) -> Unit) {
        val scoringArray = this.optJSONArray("scoring") ?: return
        for (i in 0 until scoringArray.length()) {
            val scoring = scoringArray.getJSONObject(i)

            // Verify that the scoring behavior is implemented for mobile, in this case PAGEVIEW and EVENT
            val event = scoring.optString("event")
            if (behavior != event) {
                LOG.warn("Scoring behavior '$event' is not supported for mobile")
                continue
            }

            // No points defined: ignore this rule
            val points = scoring.optString("points").toIntOrNull() ?: 0
            if (points == 0) {
                LOG.warn("No points defined: ignoring this rule")
                continue
            }

            action(points)
        }
    }

    private fun addPoints(values: List<String>, points: Int) {
        applyDetermination(values).forEach { scores.addPoints(it, points) }
    }

    private fun applyDetermination(values: List<String>): List<String> {
        if (this.determination == "whitelisted") {
            // A value with no whitelist entry is dropped, and one value can yield several
            // interests, e.g. "Sneakers" becomes ["Running Shoes"].
            return values.flatMap { v -> this.whitelistMapping[normalize(v)] ?: emptyList() }
        }
        if (this.determination == "blacklisted") {
            return values.filterTo(ArrayList()) { v -> !blacklist.any { it.equals(v, true) } }
        }
        return values.filterTo(ArrayList()) { v -> v.isNotEmpty() }
    }

    fun isChanged(): Boolean {
        return scores.isChanged()
    }

    /**
     * Sources that are not selected or lack settings.rules are skipped. subscribeListeners runs
     * once after all sources, even when no event rule was registered.
     */
    fun applyRules(sources: JSONArray) {
        for (i in 0 until sources.length()) {
            val source = sources.getJSONObject(i)
            if (!source.optBoolean("selected")) {
                continue
            }

            val settings = source.optJSONObject("settings")
            val rules = settings?.optJSONArray("rules") ?: continue

            val id = source.optString("id")
            if ("urlRanker" == id) {
                applyUrlRules(rules)
            } else if ("eventRanker" == id) {
                registerEventRules(rules)
            } else {
                // Other capturing methods are not supported for mobile
                LOG.info("Capturing method '$id' is not supported for mobile")
            }
        }

        subscribeListeners()
    }

    fun save() {
        scores.save()
    }

    /**
     * Events of other types are ignored. After the matching rules are applied, the scores are
     * saved unconditionally, and invalid rule JSON is only logged.
     */
    override fun handleEvent(event: Event) {
        if (event !is AdvancedEvent) {
            return
        }

        try {
            getRules(event).forEach { rule ->
                this.handleEventRule(rule, event)
            }

            save()
        } catch (e: JSONException) {
            LOG.error("Invalid json.", e)
        }
    }
}
