/*
 * Holds the string keys and literal values shared by the plugin: event type names, selector
 * prefixes, match modes, rule type identifiers, JSON field names read from rule configuration,
 * storage file names and HTTP method names. ListenerUtil reads the selector prefixes, match modes,
 * URL rule types and several JSON keys from here when it gathers view text and tests rule words
 * against it. All values are compile-time constants, so callers compare against them with plain
 * string equality, and a changed value changes what those comparisons accept.
 */
package com.elrifen.plugin.util

object Constants {

    //ElriFen Event Types
    const val PAGEVIEW: String = "PAGEVIEW"
    const val VIEW: String = "VIEW"
    const val CONVERSION: String = "CONVERSION"
    const val CLICK: String = "CLICK"
    const val SCREEN_NAME: String = "screenName"
    const val IS_MOBILE_SDK_INIT: String = "isMobileSDKInit"
    const val INTERACTION_ID: String = "interactionId"

    const val INITIALIZATION_PAGEVIEW: String = "INITIALIZE"

    /**
     * Selector prefix; getSelector strips it and keeps only the mobile and context forms, so the
     * composed values below must keep this exact spelling.
     */
    const val PRE_PREFIX: String = "pre_"
    const val PRE_ANY: String = PRE_PREFIX + "any"
    const val PRE_BODY: String = PRE_PREFIX + "body"
    const val PRE_MOBILE: String = PRE_PREFIX + "mobile"
    const val PRE_CONTEXT: String = PRE_PREFIX + "context"
    /**
     * Selector value meaning every view under the activity content; getSelector maps pre_mobile to
     * it, and getContent then reads the text of all views.
     */
    const val ANY: String = "any"

    const val SCORE_INTEREST: String = "K"

    /**
     * Match modes held in the containsmatches rule field: contains searches the space-joined
     * lowercased content, while matches needs a whole lowercased entry equal to the word.
     */
    const val CONTAINS: String = "contains"
    const val MATCHES: String = "matches"

    /**
     * Mode under which contentContainsWord succeeds at once when all content is blank.
     */
    const val EMPTY: String = "empty"

    /**
     * Only the two URL rule types get their own branch in contentContainsWord, where any mode
     * other than contains falls back to whole-entry matching.
     */
    const val RULETYPE_SCORE_URL: String = "scoreurl"
    const val RULETYPE_INTEREST_URL: String = "interesturl"
    const val RULETYPE_SCORE_FORMSUBMIT: String = "scoreformsubmit"
    const val RULETYPE_INTEREST_FORMSUBMIT: String = "interestformsubmit"
    const val RULETYPE_SCORE_CLICK: String = "scoreclick"
    const val RULETYPE_INTEREST_CLICK: String = "interestclick"
    const val RULETYPE_SCORE_CONTENT: String = "scorecontent"
    const val RULETYPE_INTEREST_CONTENT: String = "interestcontent"
    const val RULETYPE_SCORE_EVENT: String = "scoreevent"
    const val RULETYPE_INTEREST_EVENT: String = "interestevent"
    const val RULETYPE_SCORE_SOCIAL_EVENT: String = "scoresocialevent"
    const val RULETYPE_INTEREST_SOCIAL_EVENT: String = "interestsocialevent"

    /**
     * Field names looked up in rule JSON objects; these keys are all lowercase, unlike the
     * camel-case keys further down.
     */
    const val TAG_CONTAINS_MATCHES: String = "containsmatches"
    const val TAG_RULE_TYPE: String = "ruletype"
    const val TAG_PROFILE_PROPERTY: String = "profileproperty"
    const val TAG_CONTENT_AREA: String = "contentarea"
    const val TAG_SELECTOR: String = "selector"
    const val TAG_CONTEXT: String = "context"

    const val TAG_SELECTEDOPTION: String = "selectedoption"
    const val TAG_EVENT: String = "event"
    const val TAG_CONTEXT_POSITION: String = "contextposition"
    const val TAG_CONTEXT_KEY: String = "contextkey"
    const val TAG_FORM: String = "form"
    const val TAG_CLICKAREA: String = "clickarea"
    const val TAG_WORDS: String = "words"
    const val TAG_INTERESTS: String = "interests"
    const val TAG_POINTS: String = "points"
    const val TAG_URL: String = "url"
    const val TAG_VALUES: String = "values"
    const val TAG_REGEXP: String = "regexp"
    const val TAG_DATETIME: String = "datetime"
    const val TAG_DATE: String = "date"
    const val TAG_ADD_SET: String = "addset"
    const val TAG_FORMFIELD: String = "formfield"
    const val TAG_MAPPING_ORIGINAL: String = "o"
    const val TAG_MAPPING_CONVERTED: String = "c"
    const val TAG_CONVERTER: String = "converter"
    const val TAG_MAPPINGS: String = "mappings"
    const val TAG_ACTION: String = "action"
    const val TAG_IDENTIFIER: String = "identifier"
    const val TAG_ID: String = "id"

    const val TAG_FORM_PROFILE_PROPERTY: String = "profileProperty"
    const val TAG_FORM_MAPPING_ORIGINAL: String = "original"
    const val TAG_FORM_MAPPING_CONVERTED: String = "converted"

    const val RANKER_URL: String = "urlRanker"
    const val RANKER_EVENT: String = "eventRanker"
    const val URL_LEVEL_ALL: String = "ALL"
    const val EVENT: String = "EVENT"

    const val EXACTLY_MATCHES: String = "exactlyMatches"
    const val MATCH_MUST_NOT: String = "mustNot"
    const val OPERATOR_AND: String = "AND"
    const val DETERMINATION_WHITELISTED: String = "whitelisted"
    const val DETERMINATION_BLACKLISTED: String = "blacklisted"
    const val TAG_RULES: String = "rules"
    const val TAG_SELECTED: String = "selected"
    const val TAG_SETTINGS: String = "settings"
    const val TAG_SCORING: String = "scoring"
    const val TAG_URL_LEVEL: String = "urlLevel"
    const val TAG_EVENT_NAME: String = "eventName"
    const val TAG_CONTEXT_PROPERTY: String = "contextProperty"
    const val TAG_CONTEXT_FILTERS: String = "contextFilters"
    const val TAG_PROPERTY: String = "property"
    const val TAG_VALUE: String = "value"
    const val TAG_SUB_INTERESTS: String = "subInterests"
    const val TAG_INPUT: String = "input"
    const val TAG_TYPE: String = "type"
    const val TAG_MATCH: String = "match"
    const val TAG_OPERATOR: String = "operator"

    const val COMMITLOG_FILENAME: String = "bc_commitlog_v2"
    const val REQUESTLOG_FILENAME: String = "bc_requestlog_v2"
    const val CACHE_FILENAME: String = "bc_cache"
    const val BC_SESSION_COOKIE_NAME: String = "BCSessionID"
    const val COOKIES_STORAGE: String = "bc_cookies"
    const val PROFILE_ID_FILENAME: String = "bc_profile_id"
    const val NO_NETWORK_CONNECTION_ERROR: String = "NoNetworkConnection"
    const val RECOMMENDATIONS: String = "recommendations"

    const val CUSTOM_FRONTEND: String = "custom/frontend"

    const val STATS: String = "stats"
    const val EVENTS: String = "events"

    /**
     * HTTP method names in upper case, since HTTP method tokens are case-sensitive.
     */
    const val POST: String = "POST"
    const val GET: String = "GET"
}
