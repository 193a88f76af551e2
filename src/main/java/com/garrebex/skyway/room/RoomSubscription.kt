/*
 * Exposes a channel Subscription's stream and content type. It passes a stream-attached handler
 * straight to the subscription, replacing the one it had.
 */
package com.garrebex.skyway.room

import com.garrebex.skyway.core.channel.Subscription
import com.garrebex.skyway.core.content.Stream

/** A room's subscription. */
class RoomSubscription internal constructor(internal val subscription: Subscription) {
    val stream: Stream? get() = subscription.stream
    val contentType get() = subscription.contentType

    fun setOnStreamAttachedHandler(handler: ((Stream) -> Unit)?) {
        subscription.onStreamAttachedHandler = handler
    }
}
