/*
 * Keeps one member's id, name and type fixed from its first JSON and lets the channel refresh
 * metadata and state through `update`. The channel keeps one object per id, so a refresh reaches
 * every holder of that member.
 */
package com.garrebex.skyway.core.channel.member

import com.garrebex.skyway.core.channel.Channel
import com.garrebex.skyway.core.channel.str
import com.google.gson.JsonObject

/** A member of a channel. */
open class Member internal constructor(internal val channel: Channel, json: JsonObject) {
    val id: String = json["id"].asString
    val name: String? = json.str("name")
    val type = Type.valueOf(json["type"].asString)

    @Volatile
    var metadata: String? = null
        private set

    @Volatile
    var state = State.JOINED
        internal set

    init {
        update(json)
    }

    internal fun update(json: JsonObject) {
        metadata = json.str("metadata")
        // A state outside `JOINED` or `LEFT` makes `valueOf` throw.
        state = State.valueOf(json["state"].asString)
    }

    enum class Type { PERSON, BOT }

    enum class State { JOINED, LEFT }

    data class Init(val name: String? = null, val metadata: String? = null)
}
