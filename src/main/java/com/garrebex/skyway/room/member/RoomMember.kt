/*
 * Wraps a core Member and exposes its id, name, metadata and state. State maps from the core state
 * by name, and Init converts to the core Member.Init.
 */
package com.garrebex.skyway.room.member

import com.garrebex.skyway.core.channel.member.Member

/** A room's member. */
open class RoomMember internal constructor(internal val member: Member) {
    val id get() = member.id
    val name get() = member.name
    val metadata get() = member.metadata
    val state get() = State.valueOf(member.state.name)

    enum class State { JOINED, LEFT }

    data class Init(val name: String? = null, val metadata: String? = null) {
        internal fun toCore() = Member.Init(name, metadata)
    }
}
