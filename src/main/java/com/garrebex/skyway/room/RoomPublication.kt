/*
 * Wraps a channel Publication for the room. For a forwarded publication, publisher, enable and
 * disable act on its origin when there is one. id, contentType, metadata, type and state always
 * come from the wrapped publication itself.
 */
package com.garrebex.skyway.room

import com.garrebex.skyway.core.channel.Publication
import com.garrebex.skyway.room.member.RoomMember

/** A room's publication; a forwarded SFU one speaks for its origin. */
class RoomPublication internal constructor(private val room: Room, internal val publication: Publication) {
    private val source get() = publication.origin ?: publication

    val id get() = publication.id
    val publisher: RoomMember? get() = room.createRoomMember(source.publisher)
    val contentType get() = publication.contentType
    val metadata get() = publication.metadata
    /**
     * Type and State map from the core enums by name; valueOf throws IllegalArgumentException for
     * a name not declared here.
     */
    val type get() = Type.valueOf(publication.type.name)
    val state get() = State.valueOf(publication.state.name)

    suspend fun enable(): Boolean = source.enable()

    suspend fun disable(): Boolean = source.disable()

    enum class Type { P2P, SFU }

    enum class State { ENABLED, DISABLED }

    data class Options(val type: Type = Type.P2P)
}
