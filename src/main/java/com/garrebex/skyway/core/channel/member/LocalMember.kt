/*
 * Sends the local member's actions to the native side with the channel id and this member's id,
 * then folds each reply into the channel. `publish` and `subscribe` hand the returned JSON to the
 * channel, which reuses or adds the matching object. `leave` marks the member `LEFT` and drops it
 * along with its publications and subscriptions. A null or false reply changes nothing.
 */
package com.garrebex.skyway.core.channel.member

import com.garrebex.skyway.core.channel.Channel
import com.garrebex.skyway.core.channel.Publication
import com.garrebex.skyway.core.channel.Subscription
import com.garrebex.skyway.core.content.local.LocalStream
import com.google.gson.JsonObject

/** This client's member: publishes, subscribes and leaves. */
class LocalMember internal constructor(channel: Channel, json: JsonObject) : Member(channel, json) {
    suspend fun publish(stream: LocalStream, options: Publication.Options? = null): Publication? {
        // Null options give P2P, the same as the default of `Options()`.
        val type = options?.type ?: Publication.Type.P2P
        val json = nativePublish(channel.id, id, stream.nativePointer, stream.contentType.name, type.name)
            ?: return null
        return channel.published(json)
    }

    suspend fun subscribe(publicationId: String): Subscription? {
        val json = nativeSubscribe(channel.id, id, publicationId) ?: return null
        return channel.subscribed(json)
    }

    /** Leaves the channel, ending this member's publications and subscriptions. */
    suspend fun leave(): Boolean {
        if (!nativeLeave(channel.id, id)) return false
        // Only after the native side agrees are the state set and the channel's maps trimmed;
        // `left` removes entries by identity with this object.
        state = State.LEFT
        channel.left(this)
        return true
    }

    private external fun nativePublish(
        channelId: String, memberId: String, streamPtr: Long, contentType: String, type: String,
    ): String?

    private external fun nativeSubscribe(channelId: String, memberId: String, publicationId: String): String?

    private external fun nativeLeave(channelId: String, memberId: String): Boolean
}
