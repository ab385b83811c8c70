package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver

/**
 * Base class for event receiver subscription
 * Used to handle EventReceiver logic
 *
 * @param <ListenerType> Type of listener to which events will be forwarded
 */
open class EventSubscription<ListenerType> 
/**
 * Creates a new EventSubscription
 *
 * @param context    Context of application
 * @param eventType  Type of event class that this subscription will be used to receive
 * @param callback   Callback for receiving the events
 */
internal constructor(
    context: Context,
    private val eventType: Class<*>,
    private val callback: EventCallback<ListenerType>
) : EventReceiver {

    private val eventBus: EventBus = EventBus.getInstance(context.applicationContext)
    private var listener: ListenerType? = null

    /**
     * Callback for receiving events via the EventReceiver interface
     *
     * @param <ListenerType> Type of listener to which events will be forwarded
     */
    internal interface EventCallback<ListenerType> {

        /**
         * Invoked when an event is received.
         *
         * @param listener Listener to which the event is forwarded.
         * @param evt      Received event
         */
        fun eventReceived(listener: ListenerType, evt: Any)
    }

    override fun onEvent(evt: Any) {
        // Fetch listener on event received
        listener?.let { callback.eventReceived(it, evt) }
    }

    /**
     * Registers subscriber and its listener
     *
     * @param listener Listener that will receive events
     */
    open fun registerReceiver(listener: ListenerType) {
        this.listener = listener
        eventBus.register(this, eventType)
    }

    /**
     * Unregisters subscriber, removing listener
     */
    open fun unregisterReceiver() {
        listener = null
        eventBus.unregister(this, eventType)
    }


}
