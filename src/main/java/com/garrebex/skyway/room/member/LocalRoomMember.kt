/*
 * Declares what the room's local member can do: publish a local stream with optional options,
 * subscribe by publication id, and leave. LocalRoomMemberImpl implements these over the core
 * LocalMember.
 */
package com.garrebex.skyway.room.member

import com.garrebex.skyway.core.channel.member.LocalMember
import com.garrebex.skyway.core.content.local.LocalStream
import com.garrebex.skyway.room.RoomPublication
import com.garrebex.skyway.room.RoomSubscription

/** This client's member of a room. */
abstract class LocalRoomMember internal constructor(member: LocalMember) : RoomMember(member) {
    abstract suspend fun publish(stream: LocalStream, options: RoomPublication.Options? = null): RoomPublication?

    abstract suspend fun subscribe(publicationId: String): RoomSubscription?

    abstract suspend fun leave(): Boolean
}
