/*
 * Checks the rule handling of each plugin by applying JSON rules to an initialized client,
 * publishing events through client.eventManager, and then reading profile values or the entries
 * that scores returns. ListenerUtil's selector, context and matching helpers are tested first.
 * EngagementService, FormListeningService, InterestRankerService, the visit and preferred-hour
 * listeners and the recommendations dialogue follow. Each plugin gets an id through context, and
 * its stored entries are read back under a suffix built from that id or from the service's name.
 * The start step runs before every test because selectors and URL rules read the activity and the
 * screen name it sets.
 */
package com.elrifen.plugin

import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.elrifen.ServerTest
import com.elrifen.example.R
import com.elrifen.plugin.util.ListenerUtil
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules that the plugins apply, on an initialized client whose activity shows the example's
 * layout (headline "Summer sale", e-mail field, newsletter checkbox, subscribe button).
 */
@RunWith(RobolectricTestRunner::class)
class PluginRulesTest : ServerTest() {

    @Before
    fun start() {
        // The client needs the activity so that selectors such as #headline resolve to its views,
        // and the screen name "Home" is what URL rules and the interest rankers read unless a test
        // changes it.
        initialize()
        client.setContext(activity)
        client.screenName = "Home"
    }

    @Test
    fun listenerUtilSelectsAndMatchesContent() {
        val selectors = listOf("pre_mobile", "pre_context", "pre_body", "", "#headline")
        // Trace: pre_mobile widens to any and pre_context is kept. pre_body and an empty selector
        // give null, and a CSS-style id passes through unchanged.
        assertEquals(listOf("any", "pre_context", null, null, "#headline"), selectors.map { ListenerUtil.getSelector(JSONObject().put("selector", it)) })

        val list = listOf("a1", "a2")
        val map = mapOf("k" to "b")
        // contextkey picks that key's value from the map and gives nothing for an absent key.
        // contextposition counts from 1 into the list, so 2 gives a2 and 3 is past the end. With
        // neither key, the list and the map values are joined.
        assertEquals(listOf("b"), ListenerUtil.resolveEventContext(JSONObject().put("contextkey", "k"), list, map))
        assertEquals(emptyList<String>(), ListenerUtil.resolveEventContext(JSONObject().put("contextkey", "x"), list, map))
        assertEquals(listOf("a2"), ListenerUtil.resolveEventContext(JSONObject().put("contextposition", "2"), list, map))
        assertEquals(emptyList<String>(), ListenerUtil.resolveEventContext(JSONObject().put("contextposition", "3"), list, map))
        assertEquals(listOf("a1", "a2", "b"), ListenerUtil.resolveEventContext(JSONObject(), list, map))

        fun matches(how: String, content: List<String>, word: String, ruleType: String = "scorecontent") =
            ListenerUtil.contentContainsWord(JSONObject().put("containsmatches", how).put("ruletype", ruleType), content, listOf(word))
        // Under contains, and under an empty mode, the word is matched without regard to case
        // against the content as joined text, so "summer sale" is found across the two items
        // Summer and Sale.
        assertTrue(matches("contains", listOf("Summer", "Sale"), "summer sale"))
        assertTrue(matches("", listOf("Big SALE"), "sale"))
        // matches needs a whole item to equal the word, ignoring case, for content rules and URL
        // rules alike.
        assertFalse(matches("matches", listOf("summer sale"), "summer"))
        assertTrue(matches("matches", listOf("summer"), "Summer"))
        assertTrue(matches("matches", listOf("Silver"), "silver"))
        assertTrue(matches("matches", listOf("Home"), "home", "scoreurl"))
        assertFalse(matches("matches", listOf("home"), "hom", "scoreurl"))
        // The empty mode succeeds for blank content whatever the word. pre_any succeeds for any
        // content but not for an empty list.
        assertTrue(matches("empty", listOf(" "), "x"))
        assertTrue(matches("contains", listOf("x"), "pre_any"))
        assertFalse(matches("contains", emptyList(), "pre_any"))

        // #headline reads the text of that view and pre_context returns the given context. A
        // jQuery expression yields nothing, and any collects texts from across the screen,
        // including the checkbox label.
        assertEquals(listOf("Summer sale"), ListenerUtil.getContent("#headline", emptyList(), client))
        assertEquals(listOf("ctx"), ListenerUtil.getContent("pre_context", listOf("ctx"), client))
        assertEquals(emptyList<String>(), ListenerUtil.getContent("jQuery('#headline')", emptyList(), client))
        assertTrue(ListenerUtil.getContent("any", emptyList(), client).containsAll(listOf("Summer sale", "Send me the newsletter")))
    }

    @Test
    fun engagementScoresOnlyTheRulesThatMatch() {
        val service = EngagementService(client, context("40"), "score", false, emptyList(), false)
        service.applyEngagementRules(JSONArray("""[
            {"ruletype": "scorecontent", "points": "5", "contentarea": {"selector": "#headline"}, "words": ["sale"], "containsmatches": "contains"},
            {"ruletype": "scorecontent", "points": "4", "contentarea": {"selector": "#headline"}, "words": ["winter"], "containsmatches": "contains"},
            {"ruletype": "scorecontent", "points": "", "contentarea": {"selector": "#headline"}, "words": ["sale"], "containsmatches": "contains"},
            {"ruletype": "scoreurl", "points": "1", "url": "url", "words": ["hom"], "containsmatches": "contains"},
            {"ruletype": "scoreurl", "points": "7", "url": "path", "words": ["hom"], "containsmatches": "contains"},
            {"ruletype": "scoreclick", "points": "2", "clickarea": {"selector": "#subscribe"}, "contentarea": {"selector": "pre_context"}, "words": ["pre_any"], "containsmatches": "contains"},
            {"ruletype": "scoreevent", "points": "3", "event": "addToCart", "contextkey": "category", "words": ["shoe"], "containsmatches": "contains"}
        ]"""))
        service.save()
        val events = client.eventManager
        events.publishClickEvent("#subscribe")
        events.publishClickEvent("#showProfile")
        events.publishAdvancedEvent("addToCart", mapOf("category" to "shoes"))
        events.publishAdvancedEvent("addToCart", mapOf("category" to "hats"))
        events.publishUpdateContentEvent("Big sale", "#headline")
        // Each entry carries its own points rather than a running total. The 2, 3 and 5 match the
        // #subscribe click, the shoes event (shoes contains shoe) and the headline update (Big
        // sale contains sale), and 6 comes from the save. The #showProfile click and the hats
        // event add nothing.
        assertEquals(listOf("K=6", "K=2", "K=3", "K=5"), scores("_score"))

        // Without propertyRules or property the listener logs the invalid json and scores nothing.
        val bare = EngagementScoreListener().apply { init(client, context("36", mapOf("engagement_rules" to """{"rules": []}"""))) }
        assertEquals(emptyList<String>(), bare.getPreloadProperties())
        bare.onLoad()
    }

    @Test
    fun interestsScoreTheNamedTheContextOrAnyInterest() {
        val service = EngagementService(client, context("39"), "interests", true, listOf("Shoes", "Hats"), true)
        service.applyEngagementRules(JSONArray("""[
            {"ruletype": "interestcontent", "points": "1", "contentarea": {"selector": "#headline"}, "words": ["sale"], "interests": ["Summer"], "containsmatches": "contains"},
            {"ruletype": "interestclick", "points": "2", "clickarea": {"selector": "#subscribe"}, "contentarea": {"selector": "pre_context"}, "words": ["pre_any"], "interests": ["pre_context"], "containsmatches": "contains"},
            {"ruletype": "interestevent", "points": "4", "event": "view", "words": [], "interests": ["pre_any"], "containsmatches": "contains"}
        ]"""))
        service.save()
        client.eventManager.publishClickEvent("#subscribe", listOf("Boots"))
        client.eventManager.publishAdvancedEvent("view", listOf("red shoes"))
        // The named interest Summer takes the content rule's 1 point, and pre_context takes the
        // click's context Boots for 2. pre_any picks from the list Shoes and Hats: the context
        // "red shoes" contains Shoes only, so shoes gets 4. Stored names are lower-cased.
        assertEquals(listOf("summer=1", "boots=2", "shoes=4"), scores("_interests"))
    }

    @Test
    fun formRulesChooseTheirValuesAndStrategy() {
        // This preset value is what set_if_empty must leave alone.
        client.profile.setValue("kept", "old")
        // onchange rules listen on the field itself; every other rule waits for a click on
        // #subscribe and reads its field then. Each rule starts with an empty mapping list.
        val rule = { id: String, addset: String, field: String, type: String ->
            JSONObject().put("id", id).put("profileProperty", id).put("addset", addset)
                .put("formfield", JSONObject().put("selector", field))
                .put("action", JSONObject().put("type", type).put("selector", if (type == "onchange") field else "#subscribe"))
                .put("converter", JSONObject().put("mappings", JSONArray()))
        }
        val headline = rule("headline", "add", "#headline", "clickselection")
        // This mapping turns the headline text Summer sale into sale before it is added.
        headline.getJSONObject("converter").getJSONArray("mappings").put(JSONObject().put("original", "Summer sale").put("converted", "sale"))
        val rules = JSONArray(listOf(
            rule("email", "set", "#email", "onchange"), rule("copy", "set_if_empty", "#email", "clickselection"),
            rule("kept", "set_if_empty", "#email", "clickselection"), rule("skipped", "replace", "#email", "clickselection"),
            rule("newsletter", "set", "#newsletter", "clickselection"), headline, rule("choice", "set", "#wrapper", "clickselection")
        ))
        // A radio group with no option checked.
        activity.addContentView(RadioGroup(activity).apply { id = R.id.wrapper; addView(RadioButton(activity)) }, ViewGroup.LayoutParams(-1, -2))
        FormListeningService(client, "38").applyRules(rules)

        // The onchange rule stores the address as soon as the text changes, with no click.
        activity.findViewById<EditText>(R.id.email).setText("ann@example.com")
        assertEquals("ann@example.com", client.profile.getValue("email"))
        // The click rules read #email from the value published here, typed, and not from the text
        // in the field. copy was empty and takes it, kept already held old and is left alone, and
        // the replace addset stores nothing.
        client.eventManager.publishUpdateValuesEvent("#email", listOf("typed"))
        client.eventManager.publishClickEvent("#subscribe", listOf("from context"))
        assertEquals("typed", client.profile.getValue("copy"))
        assertEquals("old", client.profile.getValue("kept"))
        assertNull(client.profile.getValue("skipped"))
        // The newsletter checkbox and the radio group with no option checked both take the value
        // passed with the click. The headline's add rule stores the converted value as a list
        // entry.
        assertEquals("from context", client.profile.getValue("newsletter"))
        assertEquals(listOf("sale"), client.profile.getValues("headline"))
        assertEquals("from context", client.profile.getValue("choice"))

        // Rules in the older object format capture too, and one without addset is not preloaded.
        val older = """{"rules": [
            {"identifier": "phone", "profileproperty": [{"profileproperty": "phone"}], "addset": "set", "converter": {"mappings": []},
             "formfield": {"selector": "#email"}, "action": {"type": "onchange", "selector": "#email"}},
            {"identifier": "bare", "profileproperty": [{"profileproperty": "bare"}], "converter": {"mappings": []}}
        ]}"""
        // Id 35 uses rules in the older object format, where the rule id comes from identifier and
        // the property from a nested profileproperty list.
        val listener = FormListener().apply { init(client, context("35", mapOf("form_listener_rules" to older))); onLoad() }
        activity.findViewById<EditText>(R.id.email).setText("0612")
        // phone's onchange rule captures the new text just as the newer format does.
        assertEquals("0612", client.profile.getValue("phone"))
        assertEquals(emptyList<String>(), listener.getPreloadProperties())
    }

    @Test
    fun interestRankerKeepsWhatItsListsAndFiltersAllow() {
        // Trace: at level ALL only news survives from news/42/index.html, and level 2 picks the
        // second part, sports. Level 3 is past the end of /news, and level 0 yields nothing.
        assertEquals(listOf("news"), InterestRankerService.getScreenNameParts("/news/42/index.html", "ALL"))
        assertEquals(listOf("sports"), InterestRankerService.getScreenNameParts("/news/sports/x", "2"))
        assertEquals(emptyList<String>(), InterestRankerService.getScreenNameParts("/news", "3"))
        assertEquals(emptyList<String>(), InterestRankerService.getScreenNameParts("/news", "0"))

        // The whitelist maps the sub-interest Formula One, taken from this screen name, to
        // Motorsport; news has no whitelist entry.
        client.screenName = "Formula One/news"
        val whitelist = JSONArray("""[{"value": "Motorsport", "subInterests": ["Formula One"]}]""")
        val whitelisted = InterestRankerService(client, context("37"), "whitelisted", whitelist, emptyList())
        // Only selected sources count, so the second urlRanker's 7 points never appear. No click
        // is published, so the 5-point CLICK scoring is never used.
        whitelisted.applyRules(JSONArray("""[
            {"id": "urlRanker", "selected": true, "settings": {"rules": [{"urlLevel": "ALL", "scoring": [{"event": "PAGEVIEW", "points": "2"}, {"event": "CLICK", "points": "5"}]}]}},
            {"id": "urlRanker", "selected": false, "settings": {"rules": [{"urlLevel": "ALL", "scoring": [{"event": "PAGEVIEW", "points": "7"}]}]}},
            {"id": "eventRanker", "selected": true, "settings": {"rules": [{"eventName": "addToCart", "contextProperty": "category",
                "contextFilters": [{"property": "shop", "value": "web"}], "scoring": [{"event": "EVENT", "points": "3"}]}]}}
        ]"""))
        whitelisted.save()
        client.eventManager.publishAdvancedEvent("addToCart", mapOf("category" to "formula one", "shop" to "app"))
        client.eventManager.publishAdvancedEvent("addToCart", mapOf("category" to "formula one", "shop" to "web"))
        client.eventManager.publishAdvancedEvent("addToCart", mapOf("shop" to "web"))
        // Trace: the save scores the page view as Motorsport=2. The first event is dropped by the
        // shop=web filter, and the second gives Motorsport=3 from its category formula one. The
        // third has no category and scores nothing.
        assertEquals(listOf("Motorsport=2", "Motorsport=3"), scores("_37"))

        val blacklisted = InterestRankerService(client, context("36"), "blacklisted", null, listOf("NEWS"))
        blacklisted.applyRules(JSONArray("""[{"id": "urlRanker", "selected": true, "settings": {"rules": [{"urlLevel": "ALL", "scoring": [{"event": "PAGEVIEW", "points": "1"}]}]}}]"""))
        blacklisted.save()
        // With no whitelist the screen part keeps its own name, and the blacklist entry NEWS
        // removes news despite the different case.
        assertEquals(listOf("Formula One=1"), scores("_36"))
    }

    @Test
    fun interestRankerRestrictionsStopCapturing() {
        val sources = """[{"id": "urlRanker", "selected": true, "settings": {"rules": [{"urlLevel": "ALL", "scoring": [{"event": "PAGEVIEW", "points": "1"}]}]}}]"""
        // The url rule's mustNot stops capturing on the checkout screen, while the cookie rule
        // does not stop the Home screen.
        val restrictions = """{"rules": [{"input": {"type": "url"}, "words": ["checkout"], "match": "mustNot"}, {"input": {"type": "cookie"}, "words": ["x"]}]}"""
        for (screen in listOf("checkout", "Home")) {
            client.screenName = screen
            InterestRankerListener().apply {
                init(client, context("35", mapOf("keywordsSources" to sources, "restrictions" to restrictions)))
                onLoad()
            }
        }
        // Only the Home pass leaves an entry; the checkout pass captured nothing.
        assertEquals(listOf("Home=1"), scores("_35"))
    }

    @Test
    fun visitsCountOnlyAfterThirtyMinutesAway() {
        val parameters = mapOf(
            "total_visits_property" to "total", "session_page_views_property" to "session_views", "visits_property" to "times",
            "nr_visits" to "2", "nr_visits_property" to "recent", "total_visit_time_property" to "minutes"
        )
        // Each call builds a fresh VisitListener and runs onLoad, which counts as one page view
        // for the given plugin id.
        val visit = { id: String, extra: Map<String, String> -> VisitListener().apply { init(client, context(id, parameters + extra)); onLoad() } }
        val profile = client.profile
        visit("34", emptyMap())
        visit("34", emptyMap())
        // Two page views in a row fall into one visit: one visit in total, two views in the
        // session and zero minutes spent.
        assertEquals(listOf("1", "2", "0"), listOf("total", "session_views", "minutes").map { profile.getValue(it) })
        // 40 seconds since the last page view count as part of a minute.
        profile.setValue("_vl_34", JSONObject(profile.getValue("_vl_34")!!).put("lastVisit", System.currentTimeMillis() - 40 * 1000).toString())
        visit("34", emptyMap())
        assertEquals("1", profile.getValue("minutes"))

        val history = JSONObject(profile.getValue("_vl_34")!!)
        // Moving lastVisit 31 minutes back puts the next view past the thirty-minute window, so it
        // opens a new visit and session_views restarts at 1. The times list, seeded with two
        // entries, still holds two afterwards and ends with 2000.
        profile.setValue("_vl_34", history.put("lastVisit", System.currentTimeMillis() - 31 * 60 * 1000).toString())
        profile.setValues("times", listOf("1000", "2000"))
        visit("34", emptyMap())
        assertEquals(listOf("3", "1", "1"), listOf("total", "session_views", "recent").map { profile.getValue(it) })
        assertEquals(2, profile.getValues("times").size)
        assertEquals("2000", profile.getValues("times").last())

        profile.setValue("referrerUrl", "https://ads.example.com")
        // With a referrer URL in the profile and directVisitsOnly set, listener 33 stores no
        // _vl_33 state at all.
        visit("33", mapOf("directVisitsOnly" to "true"))
        assertNull(profile.getValue("_vl_33"))
    }

    @Test
    fun preferredHourUsesTheLocalesClock() {
        fun hour(id: String, property: String, locale: String = "nl") = PreferredHourListener().apply { init(client, context(id, mapOf("property" to property, "locale" to locale))); onLoad() }
        // Reads the label n of the first entry in the data array stored under the given property.
        fun frame(property: String) = JSONObject(client.profile.getValue(property)!!).getJSONArray("data").getJSONObject(0).getString("n")
        hour("32", """[{"profileproperty": "hour"}]""")
        // The nl locale shows the frame on a 24-hour clock, from one full hour to the next.
        assertTrue(frame("_hl_hour").matches(Regex("\\d\\d:00 - \\d\\d:00")))
        hour("31", "hour")
        // Without the property parameter the json is invalid and nothing is stored.
        PreferredHourListener().apply { init(client, context("29", mapOf("locale" to "nl"))); onLoad() }
        // Neither the plain string property nor the missing one adds another _hl_ entry.
        assertEquals(listOf("_hl_hour"), client.profile.profilePropertyNames.filter { it.startsWith("_hl_") })

        // With the local clock at 23:00, the en-us frame ends at midnight.
        val zone = TimeZone.getDefault()
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        try {
            // The offset makes the local hour 23. ((23 - utcHour + 9) % 24 - 9) hours lies between
            // -9 and 14, and utcHour plus that offset is 23 modulo 24. For utcHour 10 the offset
            // is 13; for utcHour 0 it is -1, which gives 23 on the previous day.
            TimeZone.setDefault(SimpleTimeZone(((23 - utcHour + 9) % 24 - 9) * 3600000, "late"))
            hour("30", """[{"profileproperty": "late"}]""", "en-us")
            // en-us uses the 12-hour clock, so the frame starting at 23:00 reads 11 PM - 12 AM.
            assertEquals("11 PM - 12 AM", frame("_hl_late"))
        } finally {
            // The default zone is process-wide, so it is restored even if the assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun recommendationsQueryCarriesTheRules() {
        // Rule picked carries filters of both kinds and two metadata filters, one of them with an
        // empty property; rule other is a fallback.
        val rules = """[
            {"id": "picked", "isFallback": false, "amount": 2, "algorithms": [{"type": "TOP", "rampUp": null}],
             "filters": [{"id": "IN_STOCK", "filterType": "SHOW"}, {"id": "SALE", "filterType": "SHOW"}, {"id": "NEW", "filterType": "HIDE"}],
             "metaDataFilters": [{"property": "favourite_colour"}, {"property": ""}]},
            {"id": "other", "isFallback": true, "amount": 5}
        ]"""
        val dialogue = RecommendationsDialogue()
        dialogue.init(client, context("30", mapOf("storeId" to "shop", "frequencyCap" to "3", "imageWidth" to "x", "manualViewCounting" to "TRUE", "rules" to rules)))
        // Only the non-empty metadata property is preloaded.
        assertEquals(listOf("favourite_colour"), dialogue.getPreloadProperties())
        dialogue.onLoad()
        val query = dialogue.getQueryStringParametersForRecommendations().toMutableMap()
        val request = query.remove("request") as List<*>
        // frequencyCap and manualViewCounting arrive converted to an Int and a Boolean, with TRUE
        // counting as true. imageWidth x is not a number and is left out, and debug comes as true.
        assertEquals(mapOf("storeId" to "shop", "profileId" to client.profile.id, "debug" to true, "frequencyCap" to 3, "manualViewCounting" to true), query)
        // Trace: the SHOW filter SALE is sent as SALE_ONLY, while IN_STOCK keeps its name and the
        // HIDE filter NEW is sent as NEW. The TOP algorithm becomes a boost without its null
        // rampUp, and amount 2 becomes count. The fallback rule is sent with id default, no
        // filters, an empty boost list and a null count, and its amount 5 is not used.
        assertEquals(
            listOf(
                mapOf("id" to "picked", "filters" to listOf("IN_STOCK", "SALE_ONLY", "NEW"), "boosts" to "[{\"type\":\"TOP\"}]", "count" to 2),
                mapOf("id" to "default", "filters" to emptyList<String>(), "boosts" to "[]", "count" to null)
            ),
            request.map { rule -> (rule as Map<*, *>).mapValues { if (it.key == "boosts") it.value.toString() else it.value } }
        )
        // Without a store id no query is built at all.
        dialogue.storeId = ""
        assertTrue(dialogue.getQueryStringParametersForRecommendations().isEmpty())
    }
}
