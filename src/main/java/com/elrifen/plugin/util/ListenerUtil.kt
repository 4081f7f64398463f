/*
 * Finds text on screen or in supplied context and tests rule words against it. getSelector turns a
 * rule's selector into the form getContent accepts, getContent collects strings from the current
 * activity's views or returns the given context, and contentContainsWord checks the rule's words
 * against those strings. resolveEventContext narrows event context by key or position. The
 * remaining helpers read single rule fields, turn JSON arrays into lists and format the current
 * date or time; the object holds no state besides its logger.
 */
package com.elrifen.plugin.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.elrifen.ElriFenClient
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.util.Constants.ANY
import com.elrifen.plugin.util.Constants.CONTAINS
import com.elrifen.plugin.util.Constants.EMPTY
import com.elrifen.plugin.util.Constants.MATCHES
import com.elrifen.plugin.util.Constants.PRE_ANY
import com.elrifen.plugin.util.Constants.PRE_CONTEXT
import com.elrifen.plugin.util.Constants.RULETYPE_INTEREST_URL
import com.elrifen.plugin.util.Constants.RULETYPE_SCORE_URL
import com.elrifen.plugin.util.Constants.TAG_CONTAINS_MATCHES
import com.elrifen.plugin.util.Constants.TAG_RULE_TYPE
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object ListenerUtil {

    private val LOG: Logger = Logger.getInstance("BC_UTIL")

    /**
     * Returns a text view's text when it is non-empty and an empty string otherwise, so the result
     * is never null despite the nullable type.
     */
    private fun getContentForView(view: View): String? {
        if (view is TextView) {
            val text = view.text
            if (null != text && "" != text) {
                return text.toString()
            }
        }
        if (view is Button) {
            val text = view.text
            if (null != text && "" != text) {
                return text.toString()
            }
        }
        return ""
    }

    /**
     * Walks everything under the window's content frame; a null activity yields an empty list, and
     * the cast requires the content view to be a ViewGroup.
     */
    private fun getAllViewsOfActivity(activity: Activity?): List<View> {
        val viewList = ArrayList<View>()

        if (null != activity) {
            val decorView = activity.getWindow().getDecorView()
            val decorChild = decorView.findViewById<View>(android.R.id.content)
            getChildViews(decorChild as ViewGroup, viewList, null)
        }

        return viewList
    }

    /**
     * Depth-first: with cls null, every child, groups included, is added before its own children;
     * with a class, only non-group views of that class are added. A layout holding two text views
     * yields layout, text, text.
     */
    private fun getChildViews(v: ViewGroup, viewList: MutableList<View>, cls: Class<*>?) {
        val childCount = v.childCount
        for (i in 0 until childCount) {
            val childView = v.getChildAt(i)
            if (cls == null) {
                viewList.add(childView)
            }
            if (childView is ViewGroup) {
                getChildViews(childView, viewList, cls)
            } else if (cls != null && cls.isInstance(childView)) {
                viewList.add(childView)
            }
        }
    }

    /**
     * Formatting with a day-only pattern and parsing it back drops the time of day, giving today's
     * midnight in the default time zone as epoch milliseconds; a parse failure gives an empty
     * string.
     */
    fun  getCurrentDate() : String{
        val sdf  = SimpleDateFormat("dd/MM/yyyy")
        val dt = Date()
        try{
            val millis = sdf.parse(sdf.format(dt))?.time
            return millis.toString()
        } catch (e : ParseException) {
            return ""
        }
    }
    fun  getCurrentTime() : String{
        return Date().time.toString()
    }


    /**
     * Returns null when the key is absent or the array is empty; getString throws if the first
     * entry lacks the field.
     */
    fun getProfileProperty(rule:JSONObject):String?{
        if(rule.has(Constants.TAG_PROFILE_PROPERTY)){
            val propertyProfileArray = rule.getJSONArray(Constants.TAG_PROFILE_PROPERTY)
            if(propertyProfileArray.length() > 0){
                val propertyProfile = propertyProfileArray[0] as JSONObject
                return propertyProfile.getString(Constants.TAG_PROFILE_PROPERTY)
            }
        }
        return null
    }

    fun getMergeStrategy(rule : JSONObject) : String{
        return rule.optString(Constants.TAG_ADD_SET)
    }

    fun getStringList(jsonArray: JSONArray):List<String>{
        val strList : MutableList<String> = ArrayList<String>()
        for (i in 0 until jsonArray.length()) {
            strList.add(jsonArray.getString(i))
        }
        return strList
    }

    /**
     * Empty selectors give null, and selectors without the pre_ prefix pass through unchanged.
     * Among prefixed selectors only pre_mobile (rewritten to any) and pre_context survive, so
     * pre_body logs a warning and gives null, while #title stays #title.
     */
    fun getSelector (value:JSONObject):String?{
        var selector: String = value.getString(Constants.TAG_SELECTOR)
        if(selector.isNotEmpty()){
            if(selector.indexOf(Constants.PRE_PREFIX ) == 0 ){
                val type : String = selector.substring( Constants.PRE_PREFIX.length)
                if ( "mobile" == type){
                    selector = Constants.ANY
                } else if ( Constants.PRE_CONTEXT == selector){
                    selector = Constants.PRE_CONTEXT
                }
                else
                {
                    LOG.warn("Ignoring selector : '$selector', not implemented for mobile")
                    return null
                }
            }
        } else {
            return null
        }

        return selector
    }

    /**
     * A non-empty contextkey wins and yields that map value or nothing. Otherwise contextposition
     * is 1-based: with the list [a, b], position 2 gives [b] and 5 gives []. A missing,
     * non-numeric or non-positive position gives the whole list followed by all map values.
     */
    fun resolveEventContext(
        config: JSONObject,
        contextList: List<String>,
        contextMap: Map<String, String>,
    ): List<String> {
        val contextKey = config.optString(Constants.TAG_CONTEXT_KEY)
        if (contextKey.isNotEmpty()) {
            return listOfNotNull(contextMap[contextKey])
        }

        val contextPosition = config.optString(Constants.TAG_CONTEXT_POSITION).toIntOrNull() ?: 0
        return if (contextPosition >= 1) {
            listOfNotNull(contextList.getOrNull(contextPosition - 1))
        } else {
            contextList + contextMap.values
        }
    }

    /**
     * Content and words are both lowercased, but only the words are trimmed. With content [Red
     * Shoes], the word shoes passes under contains because the joined text is " red shoes", but
     * fails under matches, which needs an entry equal to red shoes.
     */
    fun contentContainsWord(
        rule: JSONObject,
        contentList: List<String>,
        words: List<String>
    ): Boolean {
        // getString throws a JSONException when containsmatches is absent; only an empty value
        // falls back to contains.
        var containsMatches = rule.getString(TAG_CONTAINS_MATCHES)
        if(containsMatches.isEmpty()){
            containsMatches = CONTAINS
        }
        // Lowercase and join all content, each entry prefixed with a space
        var allContent = ""
        for (contentString in contentList) {
            allContent += " " + contentString.lowercase()
        }
        // "matches" compares whole entries, lowercased like the word.
        val lcContent = contentList.map { it.lowercase() }
        val ruleType = rule.getString(TAG_RULE_TYPE)

        // check for empty content list
        if (EMPTY == containsMatches) {
            if ("".equals(allContent.trim { it <= ' ' }, ignoreCase = true)) {
                return true
            }
        }

        for (word in words) {
            val lcword: String = word.lowercase().trim()

            // check for anyword logic
            if (PRE_ANY == lcword) {
                LOG.info("Found any word")
                return !contentList.isEmpty()
            }

            // check for urls
            if (RULETYPE_SCORE_URL == ruleType || RULETYPE_INTEREST_URL == ruleType) {
                if (CONTAINS == containsMatches) {
                    if (allContent.contains(lcword)) {
                        return true
                    }
                } else {
                    if (lcContent.contains(lcword)) {
                        return true
                    }
                }
            } else if (CONTAINS == containsMatches && allContent.contains(lcword)) {
                LOG.info("Found matching word : $lcword")
                return true
            } else if (MATCHES == containsMatches && lcContent.contains(lcword)) {
                LOG.info("Found exactly matching word $lcword")
                return true
            }
        }

        // no match found
        return false
    }

    /**
     * pre_context returns the caller's own list, not a copy, and a null selector or one containing
     * jQuery( gives an empty list. Under any, every view adds an entry, which is empty for views
     * without text; other selectors go through elriFenClient.getView and add at most one entry.
     */
    fun getContent(selector: String?, context: List<String>, elriFenClient: ElriFenClient): List<String> {
        val results = ArrayList<String>()
        if (PRE_CONTEXT == selector) {
            return context
        } else {
            if (null != selector) {
                if (selector.contains("jQuery(")) {
                    return results
                } else if (ANY == selector) {
                    for (view in getAllViewsOfActivity(elriFenClient.activity)) {
                        results.add(getContentForView(view)!!)
                    }
                } else {
                    val viewById = elriFenClient.getView(selector)
                    if (null != viewById) {
                        results.add(getContentForView(viewById)!!)
                    }
                }
            }
        }
        return results
    }
}
