/*
 * Implements the SDK client. initialize() builds all shared state: weak context references, two
 * commit logs, the REST and RPC connectors, the plugin manager, an IO coroutine scope and the
 * Profile. Together these decide isEnabled. VIEW, CLICK, CONVERSION and timeline events are only
 * written to the local commit log. PAGEVIEW and other event types go to getInteractions, which
 * sends one batched RPC on the scope and hands the returned plugins to the plugin manager. After
 * each event, scheduleSync persists the logs and schedules a flush. Each *Async method wraps its
 * callback-based counterpart with suspendCoroutine.
 */
package com.elrifen.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.android.installreferrer.api.InstallReferrerClient
import com.elrifen.ElriFenClient
import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Plugin
import com.elrifen.Result
import com.elrifen.Segment
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.ConnectivityListener
import com.elrifen.impl.connection.CookieStorageManager
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.RESTConnector
import com.elrifen.impl.connection.RESTConnectorCommands
import com.elrifen.impl.connection.RPCConnector
import com.elrifen.impl.connection.RPCConnectorCommands
import com.elrifen.impl.connection.RPCRequestCommand
import com.elrifen.impl.connection.RPCResponseHandler
import com.elrifen.impl.profile.Profile
import com.elrifen.impl.tasks.FlushCommitLogTask
import com.elrifen.impl.tasks.LocalPersistenceTask
import com.elrifen.impl.util.DeviceUtil
import com.elrifen.impl.util.EnumUtil
import com.elrifen.impl.util.ScreenUtil
import com.elrifen.plugin.events.ElriFenEventManager
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ElriFenClientImpl : ElriFenClient {
    internal val LOG: Logger = Logger.getInstance("BC_CLIENT")

    /**
     * Weak references, so the client does not keep the Application or an Activity alive. context
     * and activity return null once the referent is collected.
     */
    private var contextRef: WeakReference<Context>? = null
    private var activityRef: WeakReference<Activity>? = null

    /**
     * These lateinit fields are assigned only in initialize(). Reading one earlier throws
     * UninitializedPropertyAccessException, which is why most entry points check isEnabled first:
     * it is false until initialize() has run.
     */
    internal lateinit var restConnector: RESTConnector
    internal lateinit var rpcConnector: RPCConnector
    internal lateinit var commitLog: CommitLogImpl
    internal lateinit var requestLog: CommitLogImpl
    private lateinit var pluginManager: PluginManager

    /**
     * Created anew on each successful initialize() with Dispatchers.IO. All network requests,
     * profile reloads and plugin initialization are launched here.
     */
    internal lateinit var scope: CoroutineScope

    /**
     * Null until initialize(). It backs both the profile getter, which throws while null, and
     * isEnabled, which reads false while null.
     */
    private var profileManager: Profile? = null
    private var connectivityListener: ConnectivityListener? = null

    /**
     * Passed unchanged to every RPC and REST execute call below. It stays null until setZoneId is
     * called.
     */
    internal var zoneId: String? = null
    /**
     * Taken from the JVM default Locale when the client is constructed, in Locale.toString() form
     * such as "en_US". setLocale replaces it.
     */
    internal var locale: String = Locale.getDefault().toString()

    private val localPersistenceTask = LocalPersistenceTask()

    internal val flushCommitLogTask: FlushCommitLogTask = FlushCommitLogTask()
    /**
     * Updated only by PAGEVIEW events in createEvent, and then sent with every RPC batch as the
     * current screen.
     */
    override var screenName: String = ""
    override val segments: MutableList<Segment> = mutableListOf()

    /**
     * The constant names match the strings createEvent tests before it maps them through
     * EnumUtil.getEnum. Renaming a constant breaks that lookup.
     */
    enum class EventType {
        VIEW,
        CLICK,
        CONVERSION
    }

    /**
     * Assigned in initialize() only after the hostName check passes. The appID may already have
     * been filled in from the package name by then.
     */
    override lateinit var configuration: ElriFenConfiguration

    /**
     * If the intent is a plain-text share with EXTRA_TEXT, that text is parsed as the URI;
     * otherwise the intent's data URI is used. A NullPointerException while reading the intent is
     * logged instead of propagating to the caller.
     */
    internal fun handleSimulatorData(activity: Activity?) {
        if (!isEnabled || activity == null || activity.intent == null) return

        try {
            val type = activity.intent.type
            val text = activity.intent.getStringExtra(Intent.EXTRA_TEXT)
            val uri: Uri? =
                if (type == "text/plain" && text != null) {
                    Uri.parse(text)
                } else {
                    activity.intent.data
                }
            if (uri != null) {
                handleSimulatorData(activity, uri)
            }
        } catch (e: NullPointerException) {
            LOG.error("Unable to connect the simulator due to missing information")
        }
    }

    private fun handleSimulatorData(activity: Activity, data: Uri) {
        val host = data.host
        val pathSegments = data.pathSegments
        LOG.info("Host in Intent data:" + host)
        LOG.info("Path segments:" + pathSegments)

        val appID = configuration.appID
        if (!appID.equals(data.scheme, ignoreCase = true)) {
            LOG.error("Invalid scheme: " + appID + " != " + data.scheme)
            return
        }

        if (pathSegments != null && pathSegments.size == 2) {
            val baseHost = Uri.parse(configuration.hostName).host
            // The host is overridden only in debug mode, and only when it differs from the
            // configured host. In release builds an intent cannot redirect traffic.
            if (baseHost != null && baseHost != host && configuration.isDebugMode) {
                val hostUrl = "https://" + host
                configuration.hostName = hostUrl
                LOG.info("Set ElriFen host from Intent data: " + hostUrl)
            }

            val username = pathSegments[0]!!
            val mobileSessionId = pathSegments[1]!!
            configureSimulatorData(username, mobileSessionId, activity)
        }
    }

    /**
     * Registers the simulator session with the RPC connector. The toast appears only in debug
     * mode, on success, and when an activity is given, so the call from initialize() with null
     * only logs. Once connected, the profile is reloaded on the IO scope.
     */
    private fun configureSimulatorData(
        username: String,
        mobileSessionId: String,
        activity: Activity?,
    ) {
        val success = rpcConnector.setSimulatorData(username, mobileSessionId)
        if (configuration.isDebugMode && success) {
            val text =
                """
                    Username: $username
                    Mobile session:$mobileSessionId
                    ElriFen host:${configuration.hostName}
                    """.trimIndent()
            if (activity != null) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
            LOG.info(text)
        }

        if (rpcConnector.isConnectedToSimulator) {
            LOG.info("ElriFen client is connected to the simulator")
            scope.launch { profile.reloadProfile() }
        }
    }

    /**
     * Uses the Play install-referrer client with InstallReferrerListener, which receives this
     * client. Any exception from building or connecting is logged and does not fail
     * initialization.
     */
    private fun retrieveInstallReferrer() {
        try {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(InstallReferrerListener(referrerClient, this))
        } catch (e: Exception) {
            LOG.error("Install referrer Exception caught: Exception:", e)
        }
    }

    @get:Synchronized
    override val context: Context?
        get() = contextRef?.get()

    @get:Synchronized
    override val activity: Activity?
        get() = activityRef?.get()

    /**
     * Reads false before initialize() because profileManager is still null, so calls made earlier
     * fail with NotEnabled instead of touching lateinit fields.
     */
    @get:Synchronized
    override val isEnabled: Boolean
        get() = profileManager?.profileIdManager?.isEnabled ?: false

    /**
     * Goes through the profile getter, so calling this before initialize() throws
     * IllegalStateException.
     */
    @Synchronized
    override fun setEnabled(isEnabled: Boolean) {
        LOG.info("Setting ElriFen client to ${if (isEnabled) "enabled" else "disabled"}")
        profile.profileIdManager.isEnabled = isEnabled
    }

    /**
     * The callback does not report initialization separately. Apart from the early AlreadyEnabled
     * and InvalidParameters errors, it receives the outcome of the initial PAGEVIEW's interaction
     * request. A second call while enabled is rejected; after disableClient() a call rebuilds
     * every component.
     */
    @Synchronized
    override fun initialize(
        configuration: ElriFenConfiguration,
        callback: Callback?,
    ) {
        if (isEnabled) {
            LOG.warn("ElriFen client is already enabled.")
            callback?.onError(Error.AlreadyEnabled)
            return
        }

        if (configuration.isDebugMode) {
            Logger.enableDebug()
            LOG.info("Debug mode enabled")
        }

        // Defaulting the appID matters because the simulator deep-link check compares the URI
        // scheme against this value.
        if (configuration.appID.isEmpty()) {
            LOG.info("Using the application package name as appID.")
            configuration.appID = configuration.application.packageName
        }
        // Returns before any field is assigned, so the client stays disabled and uninitialized.
        if (configuration.hostName.isEmpty()) {
            LOG.error("Unable to use ElriFen client. Make sure the hostname is set.")
            callback?.onError(Error.InvalidParameters("Hostname is empty"))
            return
        }

        // The order below matters. configuration is read by everything after it. Profile must
        // exist before CookieStorageManager reads profile.domainGroup. setEnabled(true) must come
        // before createEvent, which otherwise returns NotEnabled.
        this.contextRef = WeakReference(configuration.application)
        this.configuration = configuration

        val start = System.currentTimeMillis()

        LOG.info("Hostname: ${configuration.hostName}")
        LOG.info("AppID: ${configuration.appID}")

        // Two persistent logs: commitLog holds locally recorded events, and requestLog is handed
        // to the flush and persistence tasks and cleared after a PAGEVIEW request.
        commitLog = CommitLogImpl.createCommitLog("bc_commitlog_v2", configuration.application)
        requestLog = CommitLogImpl.createCommitLog("bc_requestlog_v2", configuration.application)
        rpcConnector = RPCConnector()
        restConnector = RESTConnector()
        pluginManager = PluginManager(configuration.application, this)

        scope = CoroutineScope(Dispatchers.IO)

        profileManager = Profile(this)
        CookieStorageManager.initialize(
            configuration.application,
            configuration.hostName,
            this.profile.domainGroup,
        )

        connectivityListener = ConnectivityListener(configuration.application, this)
        setEnabled(true)

        // Initial PAGEVIEW that marks the SDK initialization
        val initProperties = mapOf("screenName" to "INITIALIZE", "isMobileSDKInit" to true)
        createEvent("PAGEVIEW", initProperties, null, callback)

        LOG.info("Created new ElriFen client (" + (System.currentTimeMillis() - start) + " + ms)..")
        LOG.info("ElriFen client is ${if (isEnabled) "enabled" else "disabled"}")
        // Simulator data from the configuration is applied only when both values are non-empty;
        // one without the other is ignored.
        if (
            configuration.simulatorUsername.isNotEmpty() &&
            configuration.simulatorMobileSessionId.isNotEmpty()
        ) {
            configureSimulatorData(
                configuration.simulatorUsername,
                configuration.simulatorMobileSessionId,
                null,
            )
        }

        retrieveInstallReferrer()
        DeviceUtil.detectDeviceType(configuration.application)
    }

    /**
     * The coroutine stays suspended until the InitializeCallback holding the continuation resumes
     * it with a Result.
     */
    override suspend fun initializeAsync(configuration: ElriFenConfiguration): Result =
        suspendCoroutine { continuation -> initialize(configuration, InitializeCallback(continuation)) }

    /**
     * Throws IllegalStateException instead of returning null. Any path that reaches it before
     * initialize(), such as setEnabled or scheduleSync, fails loudly.
     */
    override val profile: Profile
        get() =
            profileManager ?: run {
                LOG.error("Accessing profile before SDK initialization. Functionality will not work.")
                throw IllegalStateException("SDK not initialized: profile is not available. Please call `initialize()` before accessing the profile.")
            }

    /**
     * Clears the stored profile id for the current host and domain group, then reloads. The reload
     * therefore runs without the previous id and reports to the caller's callback.
     */
    override fun createProfile(callback: Callback?) {
        if (!isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }

        profile.profileIdManager.clearProfileId(configuration.hostName, profile.domainGroup)
        profile.reloadProfile(callback)
    }

    override suspend fun createProfileAsync(): Result =
        suspendCoroutine { continuation -> createProfile(CreateProfileCallback(continuation)) }

    override fun deleteProfile(callback: Callback?) {
        if (!isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }

        this.profile.deleteProfile(callback)
    }

    override suspend fun deleteProfileAsync(): Result =
        suspendCoroutine { continuation -> deleteProfile(DeleteProfileCallback(continuation)) }

    @Synchronized
    override fun updateProfile(callback: Callback?) {
        if (!isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }

        this.profile.updateProfile(callback)
    }

    override suspend fun updateProfileAsync(): Result =
        suspendCoroutine { continuation -> updateProfile(UpdateProfileCallback(continuation)) }

    @Synchronized
    override fun setLocale(locale: String) {
        this.locale = locale
    }

    @Synchronized
    fun setZoneId(zoneId: String?) {
        this.zoneId = zoneId
    }

    /**
     * Compares ids with ==, so a null segmentId matches only a segment whose id is also null.
     */
    @Synchronized
    override fun hasSegment(segmentId: String?): Boolean =
        segments.any { segmentId == it.id }

    /**
     * Asks ElriFenEventManager.getInstance on every access rather than caching the result in this
     * client.
     */
    override val eventManager: ElriFenEventManager
        get() = ElriFenEventManager.getInstance(this)

    /**
     * Properties are copied into a new map, so the caller's map is never modified. The screenName
     * argument wins over any "screenName" key: properties {"screenName":"A"} with screenName "B"
     * sends "B".
     */
    @Synchronized
    override fun createPageViewEvent(
        screenName: String,
        context: Activity,
        properties: Map<String, *>,
        callback: Callback?,
    ) {
        val props: MutableMap<String, Any?> = HashMap()
        props.putAll(properties)
        props["screenName"] = screenName
        createEvent("PAGEVIEW", props, context, callback)
    }

    override suspend fun createPageViewEventAsync(
        screenName: String,
        context: Activity,
        properties: Map<String, *>,
    ): Result =
        suspendCoroutine { continuation -> createPageViewEvent(screenName, context, properties, CreatePageViewEventCallback(continuation)) }

    /**
     * As with the other interaction events, interactionId overwrites any same-named key in the
     * copied properties before the event is recorded.
     */
    @Synchronized
    override fun createViewEvent(
        interactionId: String,
        properties: Map<String, *>,
        context: Activity?,
        callback: Callback?,
    ) {
        val eventProperties: MutableMap<String, Any?> = HashMap()
        eventProperties.putAll(properties)
        eventProperties["interactionId"] = interactionId
        createEvent("VIEW", eventProperties, context, callback)
    }

    override suspend fun createViewEventAsync(
        interactionId: String,
        properties: Map<String, *>,
        context: Activity?,
    ): Result =
        suspendCoroutine { continuation -> createViewEvent(interactionId, properties, context, CreateViewEventCallback(continuation)) }

    @Synchronized
    override fun createConversionEvent(
        interactionId: String,
        properties: Map<String, *>,
        context: Activity?,
        callback: Callback?,
    ) {
        val eventProperties: MutableMap<String, Any?> = HashMap()
        eventProperties.putAll(properties)
        eventProperties["interactionId"] = interactionId
        createEvent("CONVERSION", eventProperties, context, callback)
    }

    override suspend fun createConversionEventAsync(
        interactionId: String,
        properties: Map<String, *>,
        context: Activity?,
    ): Result =
        suspendCoroutine { continuation -> createConversionEvent(interactionId, properties, context, CreateConversionEventCallback(continuation)) }

    @Synchronized
    override fun createClickEvent(
        interactionId: String,
        properties: Map<String, *>,
        context: Activity?,
        callback: Callback?,
    ) {
        val eventProperties: MutableMap<String, Any?> = HashMap()
        eventProperties.putAll(properties)
        eventProperties["interactionId"] = interactionId
        createEvent("CLICK", eventProperties, context, callback)
    }

    override suspend fun createClickEventAsync(
        interactionId: String,
        properties: Map<String, *>,
        context: Activity?,
    ): Result =
        suspendCoroutine { continuation -> createClickEvent(interactionId, properties, context, CreateClickEventCallback(continuation)) }

    /**
     * The activity reference is refreshed even when the client is disabled. VIEW, CLICK and
     * CONVERSION are recorded locally and succeed at once without network access. Every other
     * type, including PAGEVIEW, triggers an interaction request whose callback fires later from
     * the IO scope. Either way a sync is scheduled, except when disabled.
     */
    @Synchronized
    override fun createEvent(
        eventType: String,
        properties: Map<String, *>,
        context: Activity?,
        callback: Callback?,
    ) {
        // make sure context is up-to-date.
        if (context != null) {
            setContext(context)
        }

        if (!isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }

        if (eventType == "VIEW" || eventType == "CLICK" || eventType == "CONVERSION") {
            val type = EnumUtil.getEnum(
                EventType::class.java,
                eventType,
            )
            // A missing or non-String interactionId is recorded as an empty id rather than
            // rejected.
            val id = properties["interactionId"] as? String ?: ""
            commitLog.createEvent(type, id)
            callback?.onSuccess()
        } else {
            // A PAGEVIEW tears down the current plugins before new interactions arrive. The screen
            // name falls back from the properties to the activity title; when both are missing,
            // the previous screen name is kept.
            if (eventType == "PAGEVIEW") {
                destroyPlugins()

                val screenName = ScreenUtil.getScreenNameFromProperties(properties)
                if (screenName != null) {
                    this.screenName = screenName
                } else if (context?.title != null) {
                    val title = context.title.toString()
                    LOG.info("There is no screenName set in properties! Using the title '$title' instead")
                    this.screenName = title
                }

                // Each PAGEVIEW re-checks the activity's intent, so a simulator deep link is
                // picked up on whichever screen receives it.
                handleSimulatorData(context)

                LOG.info("Screen name: ${this.screenName}")
            }

            getInteractions(
                eventType,
                context,
                this.screenName,
                properties,
                object : InteractionRetriever {
                    override fun onInteractionRetrieveError(message: String) {
                        LOG.error("Unable to retrieve interactions.")
                        // "NoNetworkConnection" is the exact message getInteractions sends when
                        // canSendRequests() is false; any other message becomes an
                        // InteractionRetrievalError.
                        if (message == "NoNetworkConnection") {
                            callback?.onError(Error.NoNetworkConnectionError)
                        } else {
                            callback?.onError(Error.InteractionRetrievalError(message))
                        }
                    }

                    // Plugins returned by the server are started on the client's IO scope before
                    // the caller is told of success.
                    override fun onInteractionRetrieveSuccess(interactions: List<Plugin>) {
                        pluginManager.initialize(scope, interactions)
                        callback?.onSuccess()
                    }
                },
            )
        }

        scheduleSync()
    }

    override suspend fun createEventAsync(
        eventType: String,
        properties: Map<String, *>,
        context: Activity?,
    ): Result =
        suspendCoroutine { continuation -> createEvent(eventType, properties, context, CreateEventCallback(continuation)) }

    /**
     * The empty id makes createTimelineEventById leave out the "eventId" key.
     */
    override fun createTimelineEvent(
        eventType: String,
        eventDate: Date,
        properties: Map<String, *>,
        callback: Callback?,
    ) = createTimelineEventById("", eventType, eventDate, properties, callback)

    override suspend fun createTimelineEventAsync(
        eventType: String,
        eventDate: Date,
        properties: Map<String, *>,
    ): Result =
        suspendCoroutine { continuation -> createTimelineEvent(eventType, eventDate, properties, CreateTimelineEventCallback(continuation)) }

    /**
     * The event is only queued in the commit log and reported as successful at once; delivery
     * happens later through scheduleSync. For example, eventDate Date(1000) becomes "timestamp"
     * "1000", and a null profile id is sent as "".
     */
    override fun createTimelineEventById(
        eventId: String,
        eventType: String,
        eventDate: Date,
        properties: Map<String, *>,
        callback: Callback?,
    ) {
        if (!isEnabled) {
            callback?.onError(Error.NotEnabled)
        } else {
            if (eventType.isEmpty()) {
                LOG.error("Timeline event type is empty. In order to send a timeline event, a type is required.")
                callback?.onError(Error.InvalidParameters("Timeline event type is empty."))
            } else {
                val eventData: MutableMap<String, Any?> =
                    mapOf(
                        "profile" to (profile.id ?: ""),
                        "data" to properties,
                        "timestamp" to eventDate.time.toString(),
                    ).toMutableMap()
                if (eventId.isNotEmpty()) {
                    eventData["eventId"] = eventId
                }
                commitLog.createTimelineEvent(eventType, eventData)
                scheduleSync()
                callback?.onSuccess()
            }
        }
    }

    override suspend fun createTimelineEventByIdAsync(
        eventId: String,
        eventType: String,
        eventDate: Date,
        properties: Map<String, *>,
    ): Result =
        suspendCoroutine { continuation -> createTimelineEventById(eventId, eventType, eventDate, properties, CreateTimelineEventByIdCallback(continuation)) }

    /**
     * Only storeId is validated; action and itemIds are sent as given. The network check and
     * request run on the IO scope, so the callback is invoked from that thread, and the response
     * body is only logged.
     */
    @Synchronized
    override fun createRecommendationEvent(
        storeId: String,
        action: String,
        itemIds: List<String>,
        callback: Callback?,
    ) {
        if (!isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }

        if (storeId.isEmpty()) {
            LOG.error("Store ID is empty. In order to send a recommendation event, a store ID is required.")
            callback?.onError(Error.InvalidParameters("Store id is empty."))
            return
        }

        val data = mapOf(
            "profileId" to (profile.id ?: ""),
            "storeId" to storeId,
            "action" to action,
            "itemId" to itemIds,
        ).toMutableMap()

        scope.launch {
            if (!canSendRequests()) {
                callback?.onError(Error.NoNetworkConnectionError)
                return@launch
            }

            try {
                val command = RESTConnectorCommands.createRecommendationEventCommand(data)
                val response =
                    restConnector.execute(configuration.hostName, zoneId, command)

                LOG.info("Create recommendation event response: $response")
                callback?.onSuccess()
            } catch (e: ElriFenException) {
                LOG.error("Create recommendation event failed.", e)
                callback?.onError(Error.InternalError("Get interactions failed. Error: ${e.message}"))
            } catch (e: Exception) {
                LOG.error("Create recommendation event failed. Exception:", e)
                callback?.onError(Error.InternalError("Create recommendation event failed. Error: ${e.message}"))
            }
        }
    }

    override suspend fun createRecommendationEventAsync(
        storeId: String,
        action: String,
        itemIds: List<String>,
    ): Result =
        suspendCoroutine { continuation -> createRecommendationEvent(storeId, action, itemIds, CreateRecommendationEventCallback(continuation)) }

    @Synchronized
    override fun getView(expression: String?): View? =
        getView(activity, expression)

    /**
     * Returns early when disabled, which also keeps it from reading pluginManager before
     * initialize() has set it.
     */
    override fun destroyPlugins() {
        if (!isEnabled) {
            return
        }
        LOG.info("destroyPlugins")
        pluginManager.destroyPlugins()
    }

    override fun registerPluginClass(pluginClass: Class<out Plugin?>) {
        registerPluginClass(pluginClass, "null")
    }

    override fun registerPluginClass(
        pluginClass: Class<out Plugin?>,
        className: String,
    ) {
        // Registration is silently dropped while disabled; nothing is queued for a later
        // initialize().
        if (!isEnabled) {
            return
        }

        pluginManager.registerPluginClass(pluginClass, className)
    }

    /**
     * No isEnabled check here, so calling this before initialize() throws on the uninitialized
     * rpcConnector. Passing the current activity lets the debug toast appear.
     */
    override fun setSimulatorData(
        userName: String,
        mobileSessionId: String,
    ) {
        configureSimulatorData(userName, mobileSessionId, activity)
    }

    internal suspend fun canSendRequests(): Boolean {
        return ConnectivityListener.isOnline(context)
    }

    /**
     * Once disabled, event calls fail with NotEnabled, and initialize() may be called again to
     * rebuild the client.
     */
    internal fun disableClient() {
        setEnabled(false)
    }

    /**
     * Replaces the list under the instance lock, so hasSegment and getSegmentsAsJson, also
     * synchronized, never see it half-filled.
     */
    @Synchronized
    internal fun setSegments(segments: List<Segment>) {
        this.segments.clear()
        this.segments.addAll(segments)
    }

    /**
     * Persistence is skipped when the application context has been collected, but the commit-log
     * flush is still scheduled. Both steps read profile, so this requires an initialized client.
     */
    internal fun scheduleSync() {
        val context = context
        if (context != null) {
            localPersistenceTask.schedulePersistenceUpdate(scope, context, commitLog, requestLog, profile.cache)
        } else {
            LOG.error("Unable to schedule persistence update. Context is null.")
        }

        flushCommitLogTask.scheduleCommitLogFlush(
            this,
            scope,
            rpcConnector,
            requestLog,
            commitLog,
            configuration,
            profile.profileIdManager,
            profile.cache,
        )
    }

    /**
     * For a PAGEVIEW, one RPC batch carries getProfile, then the pending flush commands from both
     * logs, then getInteractions last. With three pending flush commands that is five commands.
     * Responses are matched back by command id, not by position.
     */
    internal fun getInteractions(
        eventType: String?,
        activity: Activity?,
        screenName: String?,
        properties: Map<String, *>,
        callback: InteractionRetriever?,
    ) {
        scope.launch {
            if (!canSendRequests()) {
                callback?.onInteractionRetrieveError("NoNetworkConnection")
                return@launch
            }

            val isPageView = "PAGEVIEW" == eventType
            var requestSuccessful = false
            var rerunGetProfile = false

            try {
                val commands = mutableListOf<RPCRequestCommand>()
                var getProfileCommand: RPCRequestCommand? = null
                // Built inside the try, so a null eventType throws here and is reported through
                // the generic Exception branch.
                val getInteractionCommand =
                    RPCConnectorCommands.getInteractionsCommand(eventType!!, properties)

                if (isPageView) {
                    val flushCommands = flushCommitLogTask.getFlushCommands(requestLog, commitLog)
                    LOG.info("Get interactions with profile id: ${profile.id}")
                    getProfileCommand = RPCConnectorCommands.getProfileCommand()
                    commands.add(getProfileCommand)
                    commands.addAll(flushCommands)
                }

                commands.add(getInteractionCommand)
                val responses =
                    rpcConnector.execute(
                        configuration.appID,
                        configuration.hostName,
                        zoneId,
                        commands,
                        profile.domainGroup,
                        screenName,
                    )
                // The request has been sent, so the request log counts as delivered from here on
                requestSuccessful = true

                // The profile response is handled before interactions, so the profile id and cache
                // are updated first. The handler's return value decides whether a second profile
                // reload is needed.
                if (isPageView && getProfileCommand != null) {
                    rerunGetProfile =
                        RPCResponseHandler.handleGetProfileResponse(
                            responses.getById(getProfileCommand.id),
                            this@ElriFenClientImpl,
                            configuration.hostName,
                            profile.profileIdManager,
                            profile.cache,
                        )
                }

                RPCResponseHandler.handleGetInteractionsResponse(
                    responses.getById(getInteractionCommand.id),
                    this@ElriFenClientImpl,
                    pluginManager,
                    activity,
                    callback,
                )
            } catch (e: NotSupportedAPIException) {
                LOG.error("Disable client, API is not supported anymore (interactions).", e)
                callback?.onInteractionRetrieveError("API is not supported anymore. Error: ${e.message}")
                disableClient()
            } catch (e: ElriFenException) {
                LOG.error("Get interactions failed.", e)
                callback?.onInteractionRetrieveError("Get interactions failed. Error: ${e.message}")
            } catch (e: Exception) {
                LOG.error("Get interactions failed. Exception:", e)
                callback?.onInteractionRetrieveError("Get interactions failed. Error: ${e.message}")
            } finally {
                if (isPageView) {
                    requestLog.clearLog(requestSuccessful, this@ElriFenClientImpl)
                }
            }

            // Runs after the finally block, so the reload starts only once the request log has
            // been cleared.
            if (isPageView && rerunGetProfile) {
                profile.reloadProfile()
            }
        }
    }

    /**
     * Gathers preload property names from all plugins and fetches them in a single RPC, storing
     * the results in the profile cache. Null plugins contribute nothing, and a plugin that throws
     * is logged and skipped so the others still count. Being offline or having no properties means
     * no request.
     */
    internal suspend fun preloadPluginProperties(plugins: Collection<Plugin?>) {
        if (!canSendRequests()) return
        try {
            val additionalProperties = mutableListOf<String?>()
            for (plugin in plugins) {
                try {
                    val properties = plugin?.getPreloadProperties() ?: emptyList()
                    additionalProperties.addAll(properties)
                } catch (t: Throwable) {
                    LOG.error("Unable to execute interaction: ", t)
                }
            }

            if (additionalProperties.isNotEmpty()) {
                val commands = mutableListOf<RPCRequestCommand>()
                val command: RPCRequestCommand =
                    RPCConnectorCommands.getGetPropertiesCommand(null, additionalProperties)
                commands.add(command)

                val responses =
                    rpcConnector.execute(
                        configuration.appID,
                        configuration.hostName,
                        zoneId,
                        commands,
                        profile.domainGroup,
                        screenName,
                    )
                RPCResponseHandler.handleGetPropertiesResponse(
                    responses.getById(command.id),
                    profile.cache,
                )
            }
        } catch (e: ElriFenException) {
            LOG.error("Get preload properties failed.", e)
        } catch (e: Exception) {
            LOG.error("Get preload properties failed. Exception:", e)
        }
    }

    /**
     * Returns "{}" when offline or when the request throws, so callers get an empty JSON object
     * instead of an exception. Otherwise it returns whatever the REST connector produced.
     */
    internal suspend fun getRecommendations(requestParameters: Map<String, Any>): String? {
        val emptyResponse = "{}"
        if (!canSendRequests()) return emptyResponse

        try {
            val command = RESTConnectorCommands.getRecommendationsCommand(requestParameters)
            return restConnector.execute(configuration.hostName, zoneId, command)
        } catch (e: ElriFenException) {
            LOG.error("Get recommendations failed.", e)
        } catch (e: Exception) {
            LOG.error("Get recommendations failed. Exception:", e)
        }

        return emptyResponse
    }

    /**
     * Same pattern as getRecommendations, except the fallback is an empty JSON array.
     */
    internal suspend fun getInteractionEvents(requestParameters: Map<String, Any>): String? {
        val emptyResponse = "[]"
        if (!canSendRequests()) return emptyResponse

        try {
            val command = RESTConnectorCommands.getEventsCommand(requestParameters)
            return restConnector.execute(configuration.hostName, zoneId, command)
        } catch (e: ElriFenException) {
            LOG.error("Get interaction events failed.", e)
        } catch (e: Exception) {
            LOG.error("Get interaction events failed. Exception:", e)
        }

        return emptyResponse
    }

    /**
     * Replaces only the activity reference; the application context set by initialize() is
     * unchanged.
     */
    fun setContext(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun loadProfileValues(callback: Callback?) {
        scope.launch { profile.reloadProfile(callback) }
    }

    @Deprecated("Used for testapp to retrieve all property labels.")
    fun loadPropertyLabels() {
        scope.launch { loadAllPropertyLabels(this@ElriFenClientImpl) }
    }

    /**
     * On reconnect only a commit-log flush is scheduled; unlike scheduleSync, no persistence
     * update is made.
     */
    fun onConnectivityChanged(isConnected: Boolean) {
        if (isConnected) {
            flushCommitLogTask.scheduleCommitLogFlush(
                this,
                scope,
                rpcConnector,
                requestLog,
                commitLog,
                configuration,
                profile.profileIdManager,
                profile.cache,
            )
        }
    }

    /**
     * Builds a JSON array of id/name objects from the current segments: one segment with id "s1"
     * and name "VIP" gives [{"id":"s1","name":"VIP"}]. With org.json, a null id or name leaves
     * that key out.
     */
    @Synchronized
    fun getSegmentsAsJson(): String {
        val segmentsArray = JSONArray()
        for (segment in segments) {
            val segmentObject = JSONObject()
            segmentObject.put("id", segment.id)
            segmentObject.put("name", segment.name)
            segmentsArray.put(segmentObject)
        }
        return segmentsArray.toString()
    }

    fun setPlatformInformation(platformName: String, platformVersion: String) {
        // These are stored on ElriFenClient, so they apply to every client instance.
        ElriFenClient.PLATFORM_NAME = platformName
        ElriFenClient.PLATFORM_VERSION = platformVersion
    }
}
