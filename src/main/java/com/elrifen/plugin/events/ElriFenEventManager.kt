package com.elrifen.plugin.events

import com.elrifen.ElriFenClient
import com.elrifen.Callback
import com.elrifen.Result
import java.util.UUID

/**
 *  The event manager helps to manage the publication and subscription of events.
 */
interface ElriFenEventManager {

    /**
     *  Allows subscribing to an event.
     *  @param eventName The name of the event.
     *  @param callbackObject Defines actions to handle the event.
     *  @param onlyOnce If [onlyOnce] equals true, the subscription/callback is terminated after the first call to the callback method.
     *  @param identifier The identifier used to unsubscribe from the subscription/callback
     */
    fun subscribe(
        eventName: String,
        callbackObject: EventHandler,
        onlyOnce: Boolean = false,
        identifier: String = UUID.randomUUID().toString())

    /**
     *  Allows subscribing to an event. Use the [EventName] enum to refer to a certain event.
     *  @param eventName The name of the event.
     *  @param callbackObject Defines actions to handle the event.
     *  @param onlyOnce If [onlyOnce] equals true, the subscription/callback is terminated after the first call to the callback method.
     *  @param identifier The identifier used to unsubscribe from the subscription/callback
     */
    fun subscribe(
        eventName: EventName,
        callbackObject: EventHandler,
        onlyOnce: Boolean = false,
        identifier: String = UUID.randomUUID().toString()
    )

    /**
     *  Allows to unsubscribe from a subscribed event. Use this method to remove a subscription.
     *  @param identifier The identifier used to subscribe.
     */
    fun unsubscribe (identifier: String)

    /**
     *  Allows to publish an event.
     *  @param event The event to be published
     *  @param callback Defines actions to handle the result of the publication.
     */
    fun publish (event : Event, callback: Callback? = null)

    /**
     *  Allows to publish an event.
     *  @param event The event to be published
     *  @return  The result of the publication.
     */
    suspend fun publishAsync(event: Event): Result

    fun handleAllEvents()

    /**
     * getInstance calls this on the shared instance whenever it receives a non-null client.
     */
    fun setElriFenClient(client: ElriFenClient)

    /**
     *  Cleans up all events; this means all events are forgotten; not handled at all.
     */
    fun clearEvents()


    /**
     *  Allows to publish the advanced event to the client
     *  @param eventName The name of the event.
     *  @param context A list of strings to be published as event parameters
     *  @param callback Defines actions to handle the event.
     */
    fun publishAdvancedEvent(eventName: String, context: List<String> = ArrayList(), callback: Callback? = null)

    /**
     *  @suspend
     *  Allows to publish the advanced event to the client and returns its result values asynchronously
     *  @param eventName The name of the event
     *  @param context A list of strings to be published as event parameters
     *  @return  The result of the publication.
     */
    suspend fun publishAdvancedEventAsync(eventName: String, context: List<String> = ArrayList()): Result

    /**
     *  Allows to publish the advanced event to the client
     *  @param eventName The name of the event
     *  @param context A map of key value pairs to be published as event parameters
     *  @param callback Defines actions to handle the event.
     */
    fun publishAdvancedEvent(eventName: String, context: Map<String, String>,  callback: Callback? = null)

    /**
     *  @suspend
     *  Allows to publish the advanced event to the client and returns its result values asynchronously
     *  @param eventName The name of the event
     *  @param context A map of key value pairs to be published as event parameters
     *  @return  The result of the publication.
     */
    suspend fun publishAdvancedEventAsync(eventName: String, context: Map<String, String>): Result

    /**
     * Context defaults to an empty list, so a click event can be published with only a selector.
     */
    fun publishClickEvent (selector: String, context: List<String> = ArrayList(), callback: Callback? = null)

    suspend fun publishClickEventAsync(selector: String, context: List<String> = ArrayList()): Result

    fun publishFormSubmitEvent(selector: String, context: List<String> = ArrayList(), callback: Callback? = null)

    suspend fun publishFormSubmitEventAsync(selector: String, context: List<String> = ArrayList()): Result

    /** Publishes an updateValues event to the client.
     * @param selector css selector
     * @param values A list of strings that replaces all existing values of the selector
     */
    fun publishUpdateValuesEvent (selector: String, values: List<String>, callback: Callback? = null)

    /** Publishes an updateValues event to the client.
     * @param selector css selector
     * @param values A list of strings that replaces all existing values of the selector
     */
    suspend fun publishUpdateValuesEventAsync (selector: String, values: List<String>): Result

    /**
     * The selector defaults to null, so content can be published without naming a selector.
     */
    fun publishUpdateContentEvent (content: String, selector: String? = null, callback: Callback? = null)

    suspend fun publishUpdateContentEventAsync(content: String, selector: String? = null): Result



    /**
     * Fixed event names; value holds the string form of each.
     */
    enum class EventName(val value: String) {
        PROPERTIES_DIALOGUE("propertiesDialogueEvent"),
        RECOMMENDATIONS_DIALOGUE("recommendationsDialogueEvent")
    }

    companion object {

        /**
         * One instance shared by every caller of getInstance; it is created lazily and never reset
         * here.
         */
        private var elriFenEventManager : ElriFenEventManagerImpl? = null

        /**
         *  Returns an instance of the ElriFen event manager.
         */
        @JvmOverloads
        fun getInstance(client: ElriFenClient? = null): ElriFenEventManager  {
            // Only the first call creates the instance; later calls return that same object,
            // whatever client they pass.
            if(elriFenEventManager == null){
                elriFenEventManager = ElriFenEventManagerImpl()
            }
            // A null client keeps the client set earlier. A non-null one replaces it on the shared
            // instance, so the change reaches every holder of that instance.
            if(client != null){
                elriFenEventManager!!.setElriFenClient(client)
            }
            // Non-null here because the branch above assigned it when it was null.
            return elriFenEventManager!!
        }

    }
}
