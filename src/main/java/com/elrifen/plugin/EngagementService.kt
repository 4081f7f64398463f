/*
 * Turns JSON engagement rules into keyword point changes and writes them to a profile property.
 * applyEngagementRules scores content and url rules at once, registers the other rules for their
 * event class and then subscribes listeners. Later events reach handleEvent, which matches each
 * rule against the event. Every match ends in addPoints, which appends to the shared changes
 * array. save serialises that array in half-time or formatted form, appends it to the property and
 * empties it, so points from applyEngagementRules stay pending until a later save.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.events.AdvancedEvent
import com.elrifen.plugin.events.ClickEvent
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.FormSubmitEvent
import com.elrifen.plugin.events.UpdateContentEvent
import com.elrifen.plugin.util.getDays
import com.elrifen.plugin.util.ListenerUtil

import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An EngagementService to use from any of the plugins.
 *
 * @param isInterest true when used for creating interest scores
 * @param allInterests optional list of all interests, used when a rule applies to 'any' interest
 * @param useHalfTime optional boolean which determines if the data uses half time or not
 */
class EngagementService(
  elriFenClient: ElriFenClient,
  context: InteractionContext,
  private var propertyId: String,
  private var isInterest: Boolean,
  private var allInterests: List<String> = ArrayList(),
  private var useHalfTime: Boolean
) : EventServiceBase(elriFenClient, context.interactionId) {

  private val LOG = Logger.getInstance("BC_ENGAGEMENT_SERVICE")

  /**
   * Computed once at construction from the current time, so every record this instance saves
   * carries the same value, however late the save happens.
   */
  private var days = getDays(useHalfTime, System.currentTimeMillis())
  /**
   * Pending changes, each {"n": keyword, "p": points}; duplicates are kept as separate entries
   * until save serialises and clears them.
   */
  private var changes = JSONArray()

  /**
   * Runs every rule returned by getRules against one event, dispatching on the event's class, then
   * saves once. All points from one event therefore become a single property value.
   */
  override fun handleEvent(event: Event) {
    try {
      val rules = getRules(event)
      for (rule in rules) {
        // A missing, empty or "null" points value scores 0, so the rule is skipped before any
        // type-specific matching.
        if (getPoints(rule) == 0) {
          LOG.warn("No points defined: ignoring this rule")
          continue
        }
        if (event is ClickEvent) {
          handleClickRule(rule, event)
        } else if (event is AdvancedEvent) {
          handleEventRule(rule, event)
        }  else if (event is UpdateContentEvent) {
          handleUpdateContentEvent(rule, event)
        }
      }
      save()
    } catch (e: JSONException) {
        // A JSONException from any rule also skips save, so changes added before it wait for the
        // next save.
        LOG.error("Invalid json.", e)
    }
  }


  private fun handleUpdateContentEvent(rule: JSONObject, updateContentEvent: UpdateContentEvent) {
    val contentArea = rule.getJSONObject("contentarea")
    val selector = contentArea.getString("selector")
    // Selectors containing "pre_mobile" accept any content update; every other selector must equal
    // the event's selector exactly.
    if (!selector.contains("pre_mobile")) {
      if (selector != updateContentEvent.selector) return;
    }
    // The updated content is the only string checked against the rule's words.
    addPointsForRule(rule, listOf(updateContentEvent.content))
  }

  private fun handleEventRule(rule: JSONObject, advancedEvent: AdvancedEvent) {
    val event = rule.getString("event")
    if (event != advancedEvent.eventName) return;
    // Values come from the rule combined with the event's context list and map, and are then
    // matched like content.
    val values = ListenerUtil.resolveEventContext(rule, advancedEvent.contextList, advancedEvent.contextMap)
    addPointsForRule(rule, values)
  }

  /**
   * Serves both click and form-submit rules. The selector to compare is picked by ruletype; an
   * unknown ruletype yields null, which a non-null fired selector never equals.
   */
  private fun handleClickRule(rule: JSONObject, event: ClickEvent) {
    val contentArea = rule.getJSONObject("contentarea")
    val firedElement = event.selector

    val ruletype = rule.getString("ruletype")
    var interestSelector: String? =
      when (ruletype) {
        "interestclick", "scoreclick" -> {
          rule.getJSONObject("clickarea").getString("selector")
        }
        "interestformsubmit", "scoreformsubmit" -> {
          rule.getJSONObject("form").getString("selector")
        }
        else -> null
      }
    if (firedElement != interestSelector) return

    val wordsToTrigger = ListenerUtil.getStringList(rule.getJSONArray("words"))
    val points = getPoints(rule)
    // Check if any of the words in this rule can be applied
    if ("pre_any" == contentArea.getString("selector") || "pre_context" == contentArea.getString("selector")) {
      // Check if rule needs to be applied on ANY WORD in a specific selector
      if (wordsToTrigger.isNotEmpty() && "pre_any" == wordsToTrigger[0]) {
        // With a pre_any or pre_context content area and a word list starting with "pre_any", no
        // word check is made. Interest mode credits names read via the interests selector, all
        // known interests, the event's context values or the listed interests; score mode credits
        // "K".
        if (isInterest) {
          val interestsObject = rule.optJSONObject("interests")
          if (interestsObject != null) {
            val singleInterestSelector = interestsObject.getString("selector")
            val values = ListenerUtil.getContent(singleInterestSelector, event.contextList, elriFenClient)
            if (values.isNotEmpty()) {
              for (value in values) {
                addPoints(value.lowercase(Locale.ROOT), points)
              }
            }
          } else {
            val interestList = ListenerUtil.getStringList(rule.getJSONArray("interests"))

            if (interestList.isNotEmpty() && "pre_any" == interestList[0]) {
              // This rule is triggered for ANY WORD ANY interest
              for (interest in allInterests) {
                addPoints(interest.lowercase(Locale.ROOT), points)
              }
            } else if (interestList.isNotEmpty() && "pre_context" == interestList[0]) {
              // This rule is triggered for ANY WORD, scoring each context value as interest
              for (value in event.contextList) {
                addPoints(value.lowercase(Locale.ROOT), points)
              }
            } else if (interestList.isNotEmpty()) {
              for (interest in interestList) {
                addPoints(interest.lowercase(Locale.ROOT), points)
              }
            }
          }
        } else {
          // This rule is triggered for ANY WORD
          addPoints("K", points)
        }
      } else {
        // Otherwise the content found by the content area selector must contain one of the rule's
        // words.
        val triggeredValues = ListenerUtil.getContent(getSelector(contentArea), event.contextList, elriFenClient)
        addPointsForRule(rule, triggeredValues)
      }
    } else {
      addPointsForRule(rule, ListenerUtil.getContent(getSelector(contentArea), event.contextList, elriFenClient))
    }
  }

  private fun getSelector(value: JSONObject): String? {
    return ListenerUtil.getSelector(value)
  }

  /**
   * Handles two shapes of "interests". An object supplies a selector whose content values become
   * interest names. An array means "pre_any" (each known interest is its own word), "pre_context"
   * (credit each content string) or a plain list of names. With no "interests" key the list stays
   * empty, so matching words credit nothing.
   */
  private fun addPointsForInterests(rule: JSONObject, contentList: List<String>) {
    val points = getPoints(rule)
    val interestsObject = rule.optJSONObject("interests")
    if (interestsObject != null) {
      val interestSelector = interestsObject.getString("selector")
      val interestValues = ListenerUtil.getContent(interestSelector, contentList, elriFenClient)
      if (interestValues.isNotEmpty()) {
        val wordsToTrigger = ListenerUtil.getStringList(rule.getJSONArray("words"))
        val words = getWords(wordsToTrigger)
        // The word check does not depend on the interest, so either every interest value gets
        // points or none does.
        for (interest in interestValues) {
          if (ListenerUtil.contentContainsWord(rule, contentList, words)) {
            addPoints(interest.lowercase(Locale.ROOT), points)
          }
        }
      }
    } else {
      var interestList: List<String> = ArrayList()
      if (rule.has("interests")) {
        interestList = ListenerUtil.getStringList(rule.getJSONArray("interests"))
      }

      if (interestList.isNotEmpty() && "pre_any" == interestList[0]) {
        // This rule is triggered for ANY interest
        for (interest in allInterests) {
          // Example: allInterests ["Golf", "Tennis"] and content mentioning only Golf credits
          // "golf" alone.
          if (ListenerUtil.contentContainsWord(rule, contentList, listOf(interest))) {
            addPoints(interest.lowercase(Locale.ROOT), points)
          }
        }
      } else {
        val wordsToTrigger = ListenerUtil.getStringList(rule.getJSONArray("words"))
        val words = getWords(wordsToTrigger)
        // Check if any of the words inside this rule applies
        if (ListenerUtil.contentContainsWord(rule, contentList, words)) {
          // Score each content value as interest when the rule uses the context
          if (interestList.isNotEmpty() && "pre_context" == interestList[0]) {
            for (value in contentList) {
              addPoints(value.lowercase(Locale.ROOT), points)
            }
          } else {
            for (interest in interestList) {
              addPoints(interest.lowercase(Locale.ROOT), points)
            }
          }
        }
      }
    }
  }

  /**
   * A null word list acts as ["pre_any"].
   */
  private fun getWords(wordsToTrigger: List<String>?) =
    if (wordsToTrigger == null) mutableListOf("pre_any") else wordsToTrigger

  private fun addPointsForRule(rule: JSONObject, contentList: List<String>) {
    if (isInterest) {
      addPointsForInterests(rule, contentList)
    } else {
      // Score mode credits "K" once per matching rule, no matter how many words match.
      val wordsToTrigger = ListenerUtil.getStringList(rule.getJSONArray("words"))
      val words = getWords(wordsToTrigger)
      // Check if any of the words inside this rule applies
      if (ListenerUtil.contentContainsWord(rule, contentList, words)) {
        addPoints("K", rule.getInt("points"))
        return
      }
    }
  }

  /**
   * Example: "5" gives 5, while "" or "null" gives 0.
   */
  private fun getPoints(rule: JSONObject): Int {
    if (rule.has("points")) {
      val pointsString = rule.getString("points")

      if (pointsString.isNotEmpty() &&
          pointsString != "null")
        return Integer.parseInt(pointsString)
    }
    return 0
  }

  fun isChanged(): Boolean {
    // True while changes are still waiting for save.
    return changes.length() > 0
  }

  fun addPoints(keyword: String, score: Int) {
    LOG.info("Adding $score points for $keyword")
    // If building the change throws a JSONException, that change is dropped silently.
    try {
      val change = JSONObject()
      change.put("n", keyword)
      change.put("p", score)
      changes.put(change)
    } catch (e: JSONException) {
      return;
    }
  }

  fun save() {
    // Writes nothing when no change is pending.
    if (changes.length() == 0) return
    val time = Date().time
    val save: String =
      if (useHalfTime) {
        getHalfTimeData(time)
      } else {
        getFormattedData(time)
      }
    LOG.info("Adding '" + save + "' to property " + "'_" + propertyId + "'")
    // The property name is propertyId with an underscore prefix, and each save adds a new value to
    // it.
    elriFenClient.profile.addValue("_" + propertyId, save)
    // Reset only after the write, so the same changes are never written twice.
    changes = JSONArray()
  }

  /**
   * Converts recorded changes to halftime data format
   */
  fun getHalfTimeData(time: Long): String {
    // The half-time form stores the raw change list unmerged, together with TIME and days.
    val interestsObject = JSONObject()
    interestsObject.put("TIME", time)
    interestsObject.put("days", days)
    interestsObject.put("data", changes)
    return interestsObject.toString()
  }

  /**
   * Converts recorded changes into formatted data: { TIME: 123, word1 : {p1: 12, p2: 3}}
   */
  fun getFormattedData(time: Long): String {
    val interestsObject = JSONObject()
    interestsObject.put("TIME", time)

    // Merges changes per keyword under the key "p"+days. Example with days 5: changes a:3, a:2,
    // b:0 give {"TIME":t,"a":{"p5":5}}; b is left out because its points are 0.
    for (i in 0 until changes.length()) {
      val value = changes.getJSONObject(i)
      var objectForKeyword = JSONObject()
      val optJSONObject = interestsObject.optJSONObject(value.optString("n"))

      if (optJSONObject != null) {
        objectForKeyword = interestsObject.getJSONObject(value.getString("n"))
      }

      // Reads the points this call has already merged for the keyword, or 0 for its first entry.
      val previousPoints = objectForKeyword.optInt("p" + days, 0)

      val keyword = value.optString("n")
      val newPoints = value.optInt("p", 0)

      // When no points are scored, make sure we don't update the property
      if (newPoints != 0) {
        objectForKeyword.put("p" + days, previousPoints + newPoints)

        // Replace previous keyword so it will have the newly added points
        interestsObject.put(keyword, objectForKeyword)
      }
    }
    return interestsObject.toString()
  }

  /**
   * Must run before events can match, since it registers rules and subscribes listeners. Rules
   * with 0 points are neither scored nor registered.
   */
  fun applyEngagementRules(rules: JSONArray) {
    for (i in 0 until rules.length()) {
      val rule: JSONObject = rules.get(i) as JSONObject
      LOG.info("Handling : " + rule)
      val ruletype = rule.getString("ruletype")
      if (getPoints(rule) == 0) {
        LOG.warn("No points defined: ignoring this rule")
        continue
      }
      when (ruletype) {
        "interestcontent", "scorecontent" -> {
          val contentArea = rule.getJSONObject("contentarea")
          val selector = getSelector(contentArea)

          if (selector == null) {
            LOG.warn("Found content rule without content area selector:" + rule)
            continue
          }
          // Content rules are scored right away on the current content, with an empty context
          // list, and then also rescored on each content update.
          addPointsForRule(rule, ListenerUtil.getContent(selector, ArrayList(), elriFenClient, ))

          registerEvent(rule, UpdateContentEvent::class.java.name)
        }
        "interestclick", "scoreclick" -> {
          registerEvent(rule, ClickEvent::class.java.name)
        }
        "interestformsubmit", "scoreformsubmit" -> {
          registerEvent(rule, FormSubmitEvent::class.java.name)
        }
        "interestevent", "interestsocialevent", "scoresocialevent", "scoreevent" -> {
          registerEvent(rule, AdvancedEvent::class.java.name)
        }
        "interesturl", "scoreurl" -> {
          val url = rule.getString("url")
          // Only these three url kinds are scored, using the screen name as content; url rules are
          // never registered for events.
          if ("url" == url || "or" == url || "urlreferrer" == url) {
            addPointsForRule(rule, listOf(elriFenClient.screenName))
          } else {
            LOG.warn("Url config '" + url + "' is not supported for mobile")
          }
        }
      }
    }
    // Called once, after every rule has been registered.
    subscribeListeners()
  }
}
