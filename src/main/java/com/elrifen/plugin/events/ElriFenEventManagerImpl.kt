/*
 * Implements the event manager. publish stamps an event with the client's screen name, stores it
 * in a queue, then replays the queued events of that class to handlers looked up by event name in
 * a registry. Each handler's identifier is recorded on the event, so replays never hand an event
 * to the same handler twice, and events published before any handler subscribes stay queued for a
 * later pass. Every typed publish method builds its event and goes through publish, and each Async
 * form suspends until the callback fires, then turns the outcome into a Result. setElriFenClient
 * must be called first, or publish fails with InternalError.
 */
package com.elrifen.plugin.events

import com.elrifen.ElriFenClient
import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import com.elrifen.impl.configuration.Logger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ElriFenEventManagerImpl : ElriFenEventManager {
    private val LOG = Logger.getInstance("BC_EVENT_MANAGER")
    /**
     * Null until setElriFenClient is called; publish and cleanup read it for the enabled flag and
     * the current screen name.
     */
    private var elriFenClient: ElriFenClient? = null
    private val handlerRegistry = HandlerRegistry()
    /**
     * Keeps published events across calls, so handlers that subscribe later can still receive them
     * through handleEvents.
     */
    private val eventQueue = EventQueue()

    override fun setElriFenClient(client: ElriFenClient) {
        elriFenClient = client
    }

    override fun publish(event: Event, callback: Callback?) {
        // A missing client gives InternalError and a disabled one gives NotEnabled; in both cases
        // the event is not queued and the callback, if any, gets the error at once.
        if (elriFenClient != null) {
            if (elriFenClient!!.isEnabled) {
                // Sets the event's location to the current screen name before the event is queued
                // and handled.
                event.location = elriFenClient!!.screenName

                val className: String = event.javaClass.name
                LOG.info("Publish for '$className'")

                eventQueue.addEvent(event)

                // This re-runs every queued event of the same class, not just this one. The
                // callback gets the outcome of this event only, so the Async forms resume once.
                handleEvents(className, callback, event)
            } else {
                callback?.onError(Error.NotEnabled)
            }
        } else {
            callback?.onError(Error.InternalError("ElriFenClient is not set"))
        }
    }

    /**
     * Suspends until publish calls onSuccess or onError and turns that into a Result; if neither
     * is called, the coroutine stays suspended.
     */
    override suspend fun publishAsync(event: Event): Result = suspendCoroutine { callback ->
        publish(event, object : Callback {
            override fun onSuccess() {
                callback.resume(Result.success())
            }

            override fun onError(error: Error) {
                callback.resume(Result.failure(error))
            }
        })
    }

    override fun subscribe(
        eventName: String,
        callbackObject: EventHandler,
        onlyOnce: Boolean,
        identifier: String
    ) {
        LOG.info("Subscribe for '$eventName' uuid '$identifier'")
        handlerRegistry.subscribe(identifier, eventName, callbackObject, onlyOnce)
    }

    override fun subscribe(
        eventName: ElriFenEventManager.EventName,
        callbackObject: EventHandler,
        onlyOnce: Boolean,
        identifier: String
    ) {
        // Delegates with the enum's value string, so both overloads register into the same name
        // lookup.
        this.subscribe(eventName.value, callbackObject, onlyOnce, identifier)
    }

    /**
     * Removes the handler stored under this identifier; queued events keep their record of having
     * been handled by it.
     */
    override fun unsubscribe(identifier: String) {
        LOG.info("Unsubscribe for '$identifier'")
        handlerRegistry.removeHandlerByUUID(identifier)
    }

    override fun clearEvents() {
        LOG.info("clearEvents")
        // Queued events dropped here can no longer reach handlers that subscribe later.
        eventQueue.clearEvents()
    }

    override fun handleAllEvents() {
        LOG.info("handleAllEvents")
        // Passing null matches every class, so all queued events are replayed, and no callback is
        // involved.
        handleEvents(null)
    }

    override fun publishAdvancedEvent(
        eventName: String,
        context: List<String>,
        callback: Callback?
    ) {
        this.publish(AdvancedEvent(eventName, context), callback)
    }

    override suspend fun publishAdvancedEventAsync(
        eventName: String,
        context: List<String>
    ): Result = suspendCoroutine { callback ->
        this.publishAdvancedEvent(eventName, context, object : Callback {
            override fun onSuccess() {
                callback.resume(Result.success())
            }

            override fun onError(error: Error) {
                callback.resume(Result.failure(error))
            }
        })
    }

    /**
     * Same as the list form but with a keyed context; both end in publish.
     */
    override fun publishAdvancedEvent(
        eventName: String,
        context: Map<String, String>,
        callback: Callback?
    ) {
        this.publish(AdvancedEvent(eventName, context), callback)
    }

    override suspend fun publishAdvancedEventAsync(
        eventName: String,
        context: Map<String, String>
    ): Result = suspendCoroutine { callback ->
        this.publishAdvancedEvent(eventName, context, object : Callback {
            override fun onSuccess() {
                callback.resume(Result.success())
            }

            override fun onError(error: Error) {
                callback.resume(Result.failure(error))
            }
        })
    }

    override fun publishClickEvent(
        selector: String,
        context: List<String>,
        callback: Callback?
    ) {
        this.publish(ClickEvent(selector, context), callback)
    }

    override suspend fun publishClickEventAsync(
        selector: String,
        context: List<String>
    ): Result = suspendCoroutine { callback ->
        this.publishClickEvent(selector, context, object : Callback {
            override fun onSuccess() {
                callback.resume(Result.success())
            }

            override fun onError(error: Error) {
                callback.resume(Result.failure(error))
            }
        })
    }

    override fun publishFormSubmitEvent(
        selector: String,
        context: List<String>,
        callback: Callback?
    ) {
        this.publish(FormSubmitEvent(selector, context), callback)
    }

    override suspend fun publishFormSubmitEventAsync(
        selector: String,
        context: List<String>
    ): Result = suspendCoroutine { callback ->
        this.publishFormSubmitEvent(selector, context, object : Callback {
            override fun onSuccess() {
                callback.resume(Result.success())
            }

            override fun onError(error: Error) {
                callback.resume(Result.failure(error))
            }
        })
    }

    override fun publishUpdateContentEvent(
        content: String,
        selector: String?,
        callback: Callback?
    ) {
        this.publish(UpdateContentEvent(content, selector), callback)
    }

    override suspend fun publishUpdateContentEventAsync(
        content: String,
        selector: String?
    ): Result = suspendCoroutine { callback ->
        this.publishUpdateContentEvent(content, selector, object : Callback {
            override fun onSuccess() {
                callback.resume(Result.success())
            }

            override fun onError(error: Error) {
                callback.resume(Result.failure(error))
            }
        })
    }

    override fun publishUpdateValuesEvent(
        selector: String,
        values: List<String>,
        callback: Callback?
    ) {
        this.publish(UpdateValuesEvent(selector, values), callback)
    }

    override suspend fun publishUpdateValuesEventAsync(
        selector: String,
        values: List<String>
    ): Result = suspendCoroutine { callback ->
        this.publishUpdateValuesEvent(selector, values, object : Callback {
            override fun onSuccess() {
                callback.resume(Result.success())
            }

            override fun onError(error: Error) {
                callback.resume(Result.failure(error))
            }
        })
    }

    fun cleanup() {
        // Removes queued events tied to the current screen name; does nothing when no client is
        // set.
        elriFenClient?.let { eventQueue.removeByScreenName(it.screenName) }
    }

    fun clearEventHandlers(uuid: String) {
        handlerRegistry.removeHandlerByUUID(uuid)
        LOG.info("Clear event handlers for: '$uuid'")
    }

    private fun handleEvent(event: Event) {
        val eventName: String = event.name

        // Handlers are found by the event's name, not by the class name that handleEvents filters
        // on.
        val handlers: List<Triple> =
            handlerRegistry.getHandlers(eventName)

        LOG.info("Number of handlers: ${handlers.size} found for event: $event")
        if (handlers.isEmpty()) {
            LOG.warn(
                "No handlers found for event: $event this event will not be handled. " +
                        "Once the plugins are initialised we will try again. " +
                        "Also make sure you didn't forget to invoke a PAGEVIEW event in order to " +
                        "initialise the plugins before invoking publish(event)."
            )
        }

        for (triple: Triple in handlers) {
            val uuid: String = triple.id
            val onlyOnce: Boolean = triple.onlyOnce
            // handledBy lets a replayed event skip handlers that already got it. Example: event E
            // was handled by handler A, and then a second ClickEvent is published. The replay of E
            // finds A's id in handledBy and skips it, while the new event still reaches A.
            val isEventAlreadyHandled: Boolean = event.handledBy.contains(uuid)
            LOG.info(
                "Event: $event isEventAlreadyHandled: $isEventAlreadyHandled by handler: ${triple.handler}"
            )

            if (!isEventAlreadyHandled) {
                // The id is recorded only after handleEvent returns. If a handler throws, that
                // handler is not marked, and the remaining handlers for this event are skipped
                // until a later pass.
                triple.handler.handleEvent(event)
                event.addHandledBy(uuid)
                LOG.info("Event: $event is handled by handler: ${triple.handler}")
            }

            // An onlyOnce handler is removed the first time it meets any event, even one it had
            // already handled.
            if (onlyOnce) {
                handlerRegistry.removeHandlerByUUID(uuid)
            }
        }
    }

    private fun handleEvents(eventType: String?, callback: Callback? = null, published: Event? = null) {
        LOG.info("handleEvents called for eventType: '$eventType' queue size: ${eventQueue.queue.size}")
        // Loops over the live queue. The callback fires only for the instance identical to the one
        // just published, not for other queued events of the same class.
        val queue = eventQueue.queue
        for (event in queue) {
            val className: String = event.javaClass.name

            // The exact runtime class name must match, for example
            // "com.elrifen.plugin.events.ClickEvent". A subclass of ClickEvent has a different
            // name and is not matched.
            if (eventType == null || className == eventType) {
                // Each event is guarded on its own, so one failing event does not stop the loop
                // over the rest.
                try {
                    handleEvent(event)
                    if (event === published) callback?.onSuccess()
                } catch (e: Exception) {
                    val message = "Catching handle event failed. Classname: '$eventType'. Screen: ${event.screenName}"
                    LOG.error(message, e)
                    if (event === published) callback?.onError(Error.InternalError(message))
                }
            }
        }
    }
}
