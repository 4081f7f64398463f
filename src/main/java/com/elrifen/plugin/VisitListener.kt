/*
 * Tracks a profile's visits and page views for one interaction and mirrors the counts into profile
 * properties named by the interaction's parameters. init must run first, because it sets the
 * client, the context and the per-interaction history property; onLoad then reads the parameters
 * and records exactly one page view. The page view loads the JSON VisitHistory, decides whether it
 * starts a new visit, and passes to handleNewVisit or handleExistingVisit. It then updates the
 * page count and the first and last visit dates and writes the history back. getPreloadProperties
 * lists the properties that those reads depend on.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.util.NumberUtil
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date
import kotlin.math.max

class VisitListener : Plugin {
    private val LOG = Logger.getInstance("VISIT_LISTENER")
    private lateinit var visitHistoryProperty: String
    
    /**
     * In minutes, as it is added with Calendar.MINUTE, and counted from the last page view rather
     * than from the session start.
     */
    private val VISIT_EXPIRE_INTERVAL = 30

    private val VISITS_PROPERTY = "visits_property"
    private val NR_VISITS = "nr_visits"
    private val NR_DAYS = "nr_days"
    private val NR_VISITS_PROPERTY = "nr_visits_property"
    private val TOTAL_VISITS_PROPERTY = "total_visits_property"
    private val START_SESSION_PROPERTY = "start_session_property"
    private val NR_PAGE_VIEWS_PROPERTY = "nr_page_views_property"
    private val SESSION_PAGE_VIEWS_PROPERTY = "session_page_views_property"
    private val FIRST_VISIT_DATE_PROPERTY = "first_visit_date_property"
    private val LAST_VISIT_DATE_PROPERTY = "last_visit_date_property"
    private val AVERAGE_VISIT_TIME_PROPERTY = "average_visit_time_property"
    private val TOTAL_VISIT_TIME_PROPERTY = "total_visit_time_property"
    private val DIRECT_VISITS_ONLY = "directVisitsOnly"

    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    private lateinit var visitsProperty: String
    /**
     * Upper bound on how many visit timestamps are kept in the visits property.
     */
    private var nrVisits: Int = 100
    /**
     * Window, in calendar days, for the count written to nrVisitsProperty.
     */
    private var nrDays: Int = 30
    private lateinit var nrVisitsProperty: String
    private lateinit var totalVisitsProperty: String
    private lateinit var startSessionProperty: String
    private lateinit var nrPageViewsProperty: String
    private lateinit var sessionPageViewsProperty: String
    private lateinit var firstVisitDateProperty: String
    private lateinit var lastVisitDateProperty: String
    private lateinit var averageVisitTimeProperty: String
    private lateinit var totalVisitTimeProperty: String
    private var directVisitsOnly: Boolean = false

    /**
     * Stored as JSON under visitHistoryProperty. Times are epoch milliseconds and totalVisitTime
     * is in minutes.
     */
    data class VisitHistory(
        var visits: Int = 0,
        var sessionStart: Long = 0L,
        var firstVisit: Long = 0L,
        var lastVisit: Long = 0L,
        var totalVisitTime: Double = 0.0,
        var pageViews: Int = 0,
        var sessionPageViews: Int = 0
    )

    private fun handleNewPageView() {
        val currentTime = Calendar.getInstance()
        val visitsHistory = getVisitsHistory()
        
        // Check if this is a new visit (no previous visits or expired visit)
        val isVisit = if (visitsHistory.lastVisit > 0) {
            val lastVisitDate = Date(visitsHistory.lastVisit)
            val expirationTime = Calendar.getInstance().apply {
                time = lastVisitDate
                add(Calendar.MINUTE, VISIT_EXPIRE_INTERVAL)
            }
            currentTime.after(expirationTime)
        } else {
            true
        }
        
        // If we only want direct visits, and we have a referrer, skip
        if (directVisitsOnly && isVisit) {
            val referrer = elriFenClient.profile.getValue("referrerUrl")
            if (!referrer.isNullOrEmpty()) {
                return
            }
        }
        
        /**
         * Read before handleNewVisit appends the current timestamp, so it reflects earlier stored
         * visits only.
         */
        val oldestRecordedVisit = getOldestRecordedVisit()
        
        if (isVisit) {
            handleNewVisit(visitsHistory, currentTime)
        } else {
            handleExistingVisit(visitsHistory, currentTime)
        }
        
        visitsHistory.pageViews++
        
        if (nrPageViewsProperty.isNotEmpty()) {
            elriFenClient.profile.setValue(nrPageViewsProperty, visitsHistory.pageViews.toString())
        }

        // Set first visit date if not already set
        if (visitsHistory.firstVisit == 0L) {
            // Falls back to the oldest stored visit timestamp, so a history that is new but has
            // older stored visits still gets an early first-visit date.
            visitsHistory.firstVisit = oldestRecordedVisit ?: currentTime.timeInMillis
            if (firstVisitDateProperty.isNotEmpty()) {
                val existingFirstVisit = elriFenClient.profile.getValue(firstVisitDateProperty)
                // A first-visit date already present on the profile is never overwritten.
                if (existingFirstVisit == null || existingFirstVisit.isEmpty()) {
                    elriFenClient.profile.setValue(firstVisitDateProperty, visitsHistory.firstVisit.toString())
                }
            }
        }
        
        /**
         * Updated only after the visit handlers run, so handleExistingVisit still sees the
         * previous page view's time.
         */
        visitsHistory.lastVisit = currentTime.timeInMillis
        if (lastVisitDateProperty.isNotEmpty()) {
            elriFenClient.profile.setValue(lastVisitDateProperty, visitsHistory.lastVisit.toString())
        }

        elriFenClient.profile.setValue(visitHistoryProperty, Gson().toJson(visitsHistory))
    }

    private fun handleNewVisit(visitsHistory: VisitHistory, currentTime: Calendar) {
        visitsHistory.visits++
        visitsHistory.sessionStart = currentTime.timeInMillis
        visitsHistory.sessionPageViews = 1
        
        if (startSessionProperty.isNotEmpty()) {
            elriFenClient.profile.setValue(startSessionProperty, visitsHistory.sessionStart.toString())
        }
        if (sessionPageViewsProperty.isNotEmpty()) {
            elriFenClient.profile.setValue(sessionPageViewsProperty, visitsHistory.sessionPageViews.toString())
        }
        
        if (totalVisitsProperty.isNotEmpty()) {
            // The visit count becomes the largest of the local count, the stored total plus one
            // and the stored list size plus one. The plus one covers the current visit, which is
            // not yet in the list. Example: a local count of 3, a stored total of 5 and 4 stored
            // timestamps give max(3, max(6, 5)) = 6.
            val totalVisits = elriFenClient.profile.getValue(totalVisitsProperty)?.toIntOrNull() ?: 0
            val newTotalVisits = if (visitsProperty.isEmpty()) 0 else getRecordedVisits().size + 1
            
            visitsHistory.visits = max(visitsHistory.visits, max(totalVisits + 1, newTotalVisits))
            elriFenClient.profile.setValue(totalVisitsProperty, visitsHistory.visits.toString())
        }

        // Handle visits history
        if (visitsProperty.isNotEmpty()) {
            var currentVisits = elriFenClient.profile.getValues(visitsProperty).toMutableList()
            val currentVisitTime = currentTime.timeInMillis.toString()
            
            // The current timestamp is put first in the local copy, so the day count below
            // includes the current visit in both branches.
            currentVisits.add(0, currentVisitTime)

            // Under the cap only the new value is appended. Over it the whole list is replaced.
            // Example: with nrVisits 100, 100 stored visits plus the new one make 101, so they are
            // sorted newest first and the 100 newest are kept.
            if (currentVisits.size <= nrVisits) {
                elriFenClient.profile.addValue(visitsProperty, currentVisitTime)
            } else {
                // Sort visits in descending order
                currentVisits.sortByDescending { it.toLongOrNull() ?: 0L }
                // Keep only the most recent visits up to nrVisits
                currentVisits = currentVisits.slice(0 until nrVisits).toMutableList()
                elriFenClient.profile.setValues(visitsProperty, currentVisits)
            }

            // Handle day-based visit counting
            if (nrVisitsProperty.isNotEmpty()) {
                // The cutoff uses calendar days in the default time zone, so across a
                // daylight-saving change the span can differ from nrDays × 24 hours.
                val filterFrom = Calendar.getInstance().apply {
                    timeInMillis = currentTime.timeInMillis
                    add(Calendar.DAY_OF_MONTH, -nrDays)
                }.timeInMillis
                
                val timeDiffLimit = currentTime.timeInMillis - filterFrom
                
                // Entries that don't parse as numbers are dropped. A timestamp counts only if it
                // is strictly less than the window's length before now.
                val visitsInRange = currentVisits
                    .mapNotNull { it.toLongOrNull() }
                    .filter { timestamp -> currentTime.timeInMillis - timestamp < timeDiffLimit }
                
                elriFenClient.profile.setValue(nrVisitsProperty, visitsInRange.size.toString())
            }
        }
    }

    private fun handleExistingVisit(visitsHistory: VisitHistory, currentTime: Calendar) {
        visitsHistory.sessionPageViews++
        if (sessionPageViewsProperty.isNotEmpty()) {
            elriFenClient.profile.setValue(sessionPageViewsProperty, visitsHistory.sessionPageViews.toString())
        }

        // Minutes since the previous page view, with their fraction. Example: 150 seconds gives
        // 2.5. Time after a visit's last page view is never counted.
        val visitLength = (currentTime.timeInMillis - visitsHistory.lastVisit) / 1000.0 / 60
        visitsHistory.totalVisitTime += visitLength

        if (totalVisitTimeProperty.isNotEmpty()) {
            // Both totals are rounded to whole minutes only in the profile, while the history
            // keeps the unrounded double.
            elriFenClient.profile.setValue(totalVisitTimeProperty, Math.round(visitsHistory.totalVisitTime).toString())
        }
        if (averageVisitTimeProperty.isNotEmpty()) {
            // The average is the total time in minutes divided by the number of visits.
            elriFenClient.profile.setValue(averageVisitTimeProperty, Math.round(visitsHistory.totalVisitTime / visitsHistory.visits).toString())
        }
    }

    /**
     * Returns null when no visits property is configured or no stored value parses as a number.
     */
    private fun getOldestRecordedVisit(): Long? {
        val recordedVisits = getRecordedVisits()
        return recordedVisits.minOrNull()
    }

    private fun getRecordedVisits(): List<Long> {
        if (visitsProperty.isEmpty()) return emptyList()
        return elriFenClient.profile.getValues(visitsProperty).mapNotNull { it.toLongOrNull() }
    }

    /**
     * A missing or empty value yields a zeroed history, whose lastVisit of 0 makes the next page
     * view a new visit.
     */
    private fun getVisitsHistory(): VisitHistory {
        val visitsHistoryJson = elriFenClient.profile.getValue(visitHistoryProperty)
        return if (visitsHistoryJson.isNullOrEmpty()) {
            VisitHistory()
        } else {
            Gson().fromJson(visitsHistoryJson, VisitHistory::class.java)
        }
    }

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        elriFenClient = client
        context = interactionContext
        // The property name includes the interaction id, so each interaction keeps its own
        // history.
        visitHistoryProperty = "_vl_${context.interactionId}"
        
        ElriFenEventManager.getInstance(client)
    }

    override fun onLoad() {
        // Each parameter's first value is used, and a missing parameter becomes "", which turns
        // off every write guarded by isNotEmpty.
        visitsProperty = context.parameters[VISITS_PROPERTY]?.get(0) ?: ""
        
        if (context.parameters[NR_VISITS] != null) {
            val nrVisitsString = context.parameters[NR_VISITS]?.get(0)
            // The default is kept unless the parameter is present and NumberUtil.isNaN returns
            // false for it.
            if (!NumberUtil.isNaN(nrVisitsString)) {
                nrVisits = context.parameters[NR_VISITS]?.get(0)?.toInt() ?: 100
            }
        }
        
        if (context.parameters[NR_DAYS] != null) {
            val nrDaysString = context.parameters[NR_DAYS]?.get(0)
            if (!NumberUtil.isNaN(nrDaysString)) {
                nrDays = context.parameters[NR_DAYS]?.get(0)?.toInt() ?: 30
            }
        }

        nrVisitsProperty = context.parameters[NR_VISITS_PROPERTY]?.get(0) ?: ""
        totalVisitsProperty = context.parameters[TOTAL_VISITS_PROPERTY]?.get(0) ?: ""
        startSessionProperty = context.parameters[START_SESSION_PROPERTY]?.get(0) ?: ""
        nrPageViewsProperty = context.parameters[NR_PAGE_VIEWS_PROPERTY]?.get(0) ?: ""
        sessionPageViewsProperty = context.parameters[SESSION_PAGE_VIEWS_PROPERTY]?.get(0) ?: ""
        firstVisitDateProperty = context.parameters[FIRST_VISIT_DATE_PROPERTY]?.get(0) ?: ""
        lastVisitDateProperty = context.parameters[LAST_VISIT_DATE_PROPERTY]?.get(0) ?: ""
        averageVisitTimeProperty = context.parameters[AVERAGE_VISIT_TIME_PROPERTY]?.get(0) ?: ""
        totalVisitTimeProperty = context.parameters[TOTAL_VISIT_TIME_PROPERTY]?.get(0) ?: ""
        // Only the string "true", ignoring case, enables direct-only mode.
        directVisitsOnly = context.parameters[DIRECT_VISITS_ONLY]?.get(0)?.toBoolean() ?: false

        // Each load counts as a single page view.
        handleNewPageView()
    }

    override fun onDestroy() {
        val eventManager = ElriFenEventManager.getInstance() as ElriFenEventManagerImpl
        // Clears the event handlers registered under this interaction's id.
        eventManager.clearEventHandlers(context.interactionId)
    }

    override fun getPreloadProperties(): List<String> {
        // Reads the parameters directly rather than the fields set in onLoad, so only init has to
        // run first. Unset or empty names are filtered out.
        val properties = mutableListOf(visitHistoryProperty)
        context.parameters[VISITS_PROPERTY]?.get(0)?.let { properties.add(it) }
        context.parameters[TOTAL_VISITS_PROPERTY]?.get(0)?.let { properties.add(it) }
        context.parameters[FIRST_VISIT_DATE_PROPERTY]?.get(0)?.let { properties.add(it) }
        return properties.filter { it.isNotEmpty() }
    }
}
