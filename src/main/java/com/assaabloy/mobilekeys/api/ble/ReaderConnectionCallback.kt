/*
 * Subscribes, through the given context, to reader-connection events of the ReaderConnectionEvent
 * class and lets each event dispatch itself to the listener. The class adds no logic of its own
 * beyond that dispatch.
 */
package com.assaabloy.mobilekeys.api.ble

import android.content.Context
import app.crypto.EventSubscription
import app.crypto.ReaderConnectionEvent

/**
 * Hands the reader-connection events of the EventBus to the registered ReaderConnectionListener.
 */
class ReaderConnectionCallback(context: Context) : EventSubscription<ReaderConnectionListener>(
    context, ReaderConnectionEvent::class.java,
    object : EventCallback<ReaderConnectionListener> {
        /**
         * The cast expects every delivered object to be a ReaderConnectionEvent; any other type
         * throws ClassCastException here.
         */
        override fun eventReceived(listener: ReaderConnectionListener, evt: Any) {
            (evt as ReaderConnectionEvent).dispatchTo(listener)
        }
    })
