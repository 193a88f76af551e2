/*
 * Holds one publication as the channel's map sees it. The id, content type and type are fixed from
 * the first JSON, while metadata and state are refreshed by `update` each time the channel sees
 * the publication again. `setEnabled` asks the native side to switch it on or off.
 */
package com.garrebex.skyway.core.channel

import com.garrebex.skyway.core.content.Stream
import com.google.gson.JsonObject
import com.garrebex.skyway.core.channel.member.Member

/** A member's stream in a channel; a forwarded SFU publication has its [origin]. */
class Publication internal constructor(
    private val channel: Channel,
    json: JsonObject,
    val publisher: Member,
    val origin: Publication?,
) {
    val id: String = json["id"].asString
    val contentType = Stream.ContentType.valueOf(json["contentType"].asString)
    val type = Type.valueOf(json["type"].asString)

    @Volatile
    var metadata: String? = null
        private set

    @Volatile
    var state = State.ENABLED
        private set

    init {
        // `init` runs after the property initializers, so the JSON's values replace the defaults;
        // a state outside `ENABLED` or `DISABLED` makes `valueOf` throw.
        update(json)
    }

    internal fun update(json: JsonObject) {
        metadata = json.str("metadata")
        state = State.valueOf(json["state"].asString)
    }

    /** Only the publisher may enable its publication. */
    suspend fun enable(): Boolean = setEnabled(true)

    suspend fun disable(): Boolean = setEnabled(false)

    private fun setEnabled(enabled: Boolean): Boolean {
        val me = channel.localMember ?: return false
        if (!nativeSetEnabled(channel.id, me.id, id, enabled)) return false
        // The local state changes only after the native side accepts, and a later event may
        // overwrite it through `update`.
        state = if (enabled) State.ENABLED else State.DISABLED
        return true
    }

    private external fun nativeSetEnabled(channelId: String, memberId: String, publicationId: String, enabled: Boolean): Boolean

    enum class Type { P2P, SFU }

    enum class State { ENABLED, DISABLED }

    data class Options(val type: Type = Type.P2P)
}
