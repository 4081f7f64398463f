package com.elrifen

import android.app.Activity
import android.content.Context
import android.view.View
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.profile.Profile
import com.elrifen.plugin.events.ElriFenEventManager
import java.util.Date

/**
 * This interface defines the basic structure of the ElriFen client that is implemented by the ElriFenClientImpl with the real logic
 *
 */
interface ElriFenClient {

    /**
     * PLATFORM_NAME, PLATFORM_VERSION and DEVICE are plain mutable statics shared by the whole
     * process, with no volatile marker or lock. A write made on one thread is not guaranteed to be
     * seen by another, so assign them once during start-up, before other threads read them.
     * VERSION is a compile-time constant, so its value is inlined into calling code at build time,
     * and callers keep the value they were compiled against until they are rebuilt.
     */
    companion object {
        //Platform name for the ElriFen SDK
        var PLATFORM_NAME: String = ""

        //Version name for ElriFen SDK Platform
        var PLATFORM_VERSION: String = ""

        //Sdk version based on semantic versioning
        const val VERSION = "7.3.0"

        /**
         * This stores information about the current device that the SDK is running on.
         * By default, it is mobile.
         * */
        var DEVICE: DeviceType = DeviceType.MOBILE

        /**
         * DeviceType is declared inside the companion, next to DEVICE, which starts as MOBILE.
         * Adding, removing or reordering entries changes each entry's ordinal, and renaming one
         * changes name() and valueOf(). Any code that stores or compares those values would then
         * read something different. An exhaustive when over DeviceType stops compiling once an
         * entry is added, which marks every branch that must be revisited.
         */
        enum class DeviceType {
            /**
             * DEVICE names this entry directly, so reordering the entries does not change the
             * default.
             */
            MOBILE,
            FIRE_TV,
            ANDROID_TV
        }

        //Instance of ElriFenClient implementation.
        private var _instance: ElriFenClientImpl? = null

        /**
         * Returns the shared instance of ElriFenClient, creating it on first use.
         */
        @Synchronized
        fun getInstance(): ElriFenClient {
            // The whole method is synchronized on the companion object, so this null check and the
            // assignment below form one step, and concurrent first calls cannot each create a
            // ElriFenClientImpl. The lock is taken on every call, not only the first. _instance
            // is private to this companion and assigned only here, so once set it is never cleared
            // or replaced, and every caller shares the same object.
            if (_instance == null) {
                // The constructor runs while the lock is held, so any slow work it does blocks
                // every other thread calling getInstance until it returns. The JVM monitor is
                // reentrant, so if construction led back to getInstance on the same thread,
                // _instance would still be null at that point.
                this._instance = ElriFenClientImpl()
            }
            // The !! cannot throw here. The branch above has just assigned a non-null value, and
            // the lock keeps any other thread from writing _instance in between. The return type
            // is the interface, so callers see only the members declared in ElriFenClient, not
            // those of ElriFenClientImpl.
            return _instance!!
        }

    }

    /**
     * The current screen name.
     */
    var screenName: String

    /**
     * The current activity, if any.
     */
    val activity: Activity?

    /**
     * The current context, if any.
     */
    val context: Context?

    /**
     * Whether the client is enabled.
     */
    val isEnabled: Boolean

    /**
     * Enables or disables the client; the state is kept across restarts.
     */
    fun setEnabled(isEnabled: Boolean)

    /**
     * Both arguments are non-null Strings. Unlike most calls here, this one takes no Callback and
     * returns nothing, so the caller gets no completion or error signal from it.
     */
    fun setSimulatorData(userName: String, mobileSessionId: String)

    /**
     * The ElriFen configuration being used.
     */
    var configuration: ElriFenConfiguration

    /**
     * Initializes the ElriFen client with a configuration and an optional callback.
     * @param configuration The configuration given from the ElriFenConfiguration.Builder.
     * @param callback Optional callback that is notified on success or with an Error.
     */
    fun initialize(configuration: ElriFenConfiguration, callback: Callback? = null)

    /**
     * Initializes the ElriFen client with a configuration via async/await coroutine.
     * @param configuration The configuration given from the ElriFenConfiguration.Builder.
     * @return The Result of the operation.
     */
    suspend fun initializeAsync(configuration: ElriFenConfiguration): Result

    /**
     * Returns the current user profile.
     */
    val profile: Profile

    /**
     * Creates a new empty profile and clears the existing profile on the SDK and persisted on the device.
     *
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createProfile(callback: Callback? = null)

    /**
     * Creates a new anonymous profile via async/await coroutine and clears the existing profile on the SDK.
     * @return The Result of the operation.
     */
    suspend fun createProfileAsync(): Result

    /**
     * Removes the current existing profile from both the SDK and the server.
     *
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun deleteProfile(callback: Callback? = null)

    /**
     * Deletes a profile from the SDK and server via async/await coroutine.
     * @return The Result of the operation.
     */
    suspend fun deleteProfileAsync(): Result

    /**
     * Synchronize the profile stored in the SDK (and its local storage) with the server.
     *
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun updateProfile(callback: Callback? = null)

    /**
     * Synchronizes the profile stored in the SDK with the server via Async/await coroutine.
     *
     * @return The Result of the operation.
     */
    suspend fun updateProfileAsync(): Result

    /**
     * Sets the locale of the current profile.
     *
     * @param locale The locale to set
     */
    fun setLocale(locale: String)

    /**
     * Returns the current user's ElriFen segments.
     */
    val segments: List<Segment>

    /**
     * Checks whether or not  a certain segment is available for the current profile.
     *
     * @param segmentId The id of the given segment.
     * @return true if the segment is valid, false otherwise
     */
    fun hasSegment(segmentId: String?): Boolean

    /**
     * Returns the event manager.
     */
    val eventManager: ElriFenEventManager

    /**
     * Creates an event with the given event type and key-value map containing properties.
     * Events are used to trigger associated behavior in your dialogues, such as updating properties
     * or collecting the event for analysis.
     *
     * @param eventType The type of the event
     * @param properties A map containing key-value property pairs
     * @param context The current calling activity (for views)
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createEvent(eventType: String, properties: Map<String, *> = mutableMapOf<String, Any>(),
                    context: Activity? = null, callback: Callback? = null)

    /**
     * Creates an event with the given event type and key-value map containing properties.
     * Events are used to trigger associated behavior in your dialogues, such as updating properties
     * or collecting the event for analysis.
     *
     * Note this is a Async/Wait type coroutine, this logic must be performed in a coroutine context
     * for proper execution.
     *
     * @param eventType The type of the event
     * @param properties A map containing key-value property pairs
     * @param context The current calling activity (for views)
     * @return The Result of the operation.
     */
    suspend fun createEventAsync(eventType: String, properties: Map<String, *>,
                             context: Activity? = null): Result

    /**
     * Creates a page view event.
     *
     * @param screenName The logical screen name for the page or view the user entered
     * @param context The current activity being displayed
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createPageViewEvent(screenName: String, context: Activity,
                            properties: Map<String, *> = mutableMapOf<String, Any>(), callback: Callback? = null)

    /**
     * Creates a page view event. Use this from within a coroutine.
     *
     * @param screenName The logical screen name for the page or view the user entered
     * @param context The current activity being displayed
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @return The Result of the operation.
     */
    suspend fun createPageViewEventAsync(screenName: String, context: Activity,
                                         properties: Map<String, *> = mutableMapOf<String, Any>()): Result

    /**
     * Creates a view interaction event indicating that some view has been presented to the user.
     *
     * @param interactionId The identifier for the interaction. Obtain the identifier from the
     * ElriFen UI under "Sites & apps" on the corresponding interaction
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @param context An optional activity to consider when determining what dialogue to display
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createViewEvent(interactionId: String,
                         properties: Map<String, *> = mutableMapOf<String, Any>(), context: Activity? = null,
                         callback: Callback? = null)
    /**
     * Creates a view interaction event using async/await coroutine
     *
     * @param interactionId The identifier for the interaction. Obtain the identifier from the
     * ElriFen UI under "Sites & apps" on the corresponding interaction
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @param context An optional activity to consider when determining what dialogue to display
     * @return The Result of the operation.
     */
    suspend fun createViewEventAsync(interactionId: String,
                               properties: Map<String, *> = mutableMapOf<String, Any>(),
                               context: Activity? = null): Result

    /**
     * Creates a conversion interaction event.
     *
     * @param interactionId The identifier for the interaction. Obtain the identifier from the
     * ElriFen UI under "Sites & apps" on the corresponding interaction
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @param context An optional activity to consider when determining what dialogue to display
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createConversionEvent(interactionId: String,
                              properties: Map<String, *> = mutableMapOf<String, Any>(), context: Activity? = null,
                              callback: Callback? = null)

    /**
     * Creates a conversion interaction event using async/await coroutine.
     *
     * @param interactionId The identifier for the interaction. Obtain the identifier from the
     * ElriFen UI under "Sites & apps" on the corresponding interaction
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @param context An optional activity to consider when determining what dialogue to display
     * @return The Result of the operation.
     */
    suspend fun createConversionEventAsync(interactionId: String, properties: Map<String, *> = mutableMapOf<String, Any>(),
                               context: Activity? = null): Result

    /**
     * Creates a click interaction event indicating that someone has clicked a link or button.
     *
     * @param interactionId The identifier for the interaction. Obtain the identifier from the
     * ElriFen UI under "Sites & apps" on the corresponding interaction
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @param context An optional activity to consider when determining what dialogue to display
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createClickEvent(interactionId: String,
                         properties: Map<String, *> = mutableMapOf<String, Any>(), context: Activity? = null,
                         callback: Callback? = null)

    /**
     * Creates a click interaction event using async/await coroutine
     *
     * @param interactionId The identifier for the interaction. Obtain the identifier from the
     * ElriFen UI under "Sites & apps" on the corresponding interaction
     * @param properties The (optional) map of properties associated with the event, such as the component displayed
     * @param context An optional activity to consider when determining what dialogue to display
     * @return The Result of the operation.
     */
    suspend fun createClickEventAsync(interactionId: String,
                                      properties: Map<String, *> = mutableMapOf<String, Any>(),
                                      context: Activity? = null): Result

    /**
     * Creates a timeline event.
     *
     * @param eventType The type of the timeline event.
     * @param eventDate The date to associate with the event
     * @param properties The map of properties associated with the event, typically including
     * details surrounding the event itself.
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createTimelineEvent(eventType: String, eventDate: Date, properties: Map<String, *>,
                            callback: Callback? = null)

    /**
     * Creates a timeline event using async/await coroutine.
     *
     * @param eventType The type of the timeline event.
     * @param eventDate The date to associate with the event
     * @param properties The map of properties associated with the event, typically including
     * details surrounding the event itself.
     * @return The Result of the operation.
     */
    suspend fun createTimelineEventAsync(eventType: String, eventDate: Date, properties: Map<String, *>): Result

    /**
     * Creates a timeline event with the given event ID.
     *
     * @param eventId The ID of the event.
     * @param eventType The type of the timeline event.
     * @param eventDate The date to associate with the event
     * @param properties The map of properties associated with the event, typically including
     * details surrounding the event itself.
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     */
    fun createTimelineEventById(eventId: String, eventType: String, eventDate: Date, properties: Map<String, *>,
                            callback: Callback? = null)

    /**
     * Creates a timeline event with the given event ID using async/await coroutine.
     *
     * @param eventId The ID of the event.
     * @param eventType The type of the timeline event.
     * @param eventDate The date to associate with the event
     * @param properties The map of properties associated with the event, typically including
     * details surrounding the event itself.
     * @return The Result of the operation.
     */
    suspend fun createTimelineEventByIdAsync(eventId: String, eventType: String, eventDate: Date, properties: Map<String, *>): Result

    /**
     * Creates a recommendation event for the given store, action and items.
     *
     * @param storeId The store id of the recommendations store.
     * @param action The action that was performed on the recommendations store
     * @param itemIds The list of ids of the products recommended
     * @param callback Can be passed to specify logic to execute on completion or error for this operation.
     *
     */

    fun createRecommendationEvent(storeId: String, action: String, itemIds: List<String>, callback: Callback? = null)

    /**
     * Creates a recommendation event for the given store, action and items using async/await coroutine.
     *
     * @param storeId The store id of the recommendations store.
     * @param action The action that was performed on the recommendations store
     * @param itemIds The list of ids of the products recommended
     * @return The Result of the operation.
     */
    suspend fun createRecommendationEventAsync(storeId: String, action: String, itemIds: List<String>): Result

    /**
     * Destroys the active plugins.
     */
    fun destroyPlugins()

    /**
     * Registers a plugin class.
     */
    fun registerPluginClass(pluginClass: Class<out Plugin>)

    /**
     * Registers a plugin class under the given class name.
     */
    fun registerPluginClass(pluginClass: Class<out Plugin>, className: String)

    /**
     * Returns the view matching the given expression, if any.
     */
    fun getView(expression: String?): View?
}
