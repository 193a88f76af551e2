/*
 * Implements the local room member by delegating to the core LocalMember and wrapping each result
 * through the room's create… factories. A null result from the core stays null.
 */
package com.garrebex.skyway.room.member

import com.garrebex.skyway.core.channel.Publication
import com.garrebex.skyway.core.channel.member.LocalMember
import com.garrebex.skyway.core.content.local.LocalStream
import com.garrebex.skyway.room.Room
import com.garrebex.skyway.room.RoomPublication
import com.garrebex.skyway.room.RoomSubscription
import kotlinx.coroutines.sync.withLock

internal class LocalRoomMemberImpl(private val room: Room, private val local: LocalMember) :
    LocalRoomMember(local) {
    /** In an SFU room every publication goes through the SFU. */
    override suspend fun publish(stream: LocalStream, options: RoomPublication.Options?): RoomPublication? {
        // The two enums are matched by name. Example: in a DEFAULT room, SFU options give
        // Publication.Type.SFU and null options give P2P. In an SFU room, P2P options still give
        // SFU.
        val type = if (room.type == Room.Type.SFU) Publication.Type.SFU
        else Publication.Type.valueOf((options?.type ?: RoomPublication.Type.P2P).name)
        // The room's publishMutex is held for the whole core publish and wrapping, so publishes
        // from this room run one at a time.
        return room.publishMutex.withLock {
            local.publish(stream, Publication.Options(type))?.let(room::createRoomPublication)
        }
    }

    override suspend fun subscribe(publicationId: String): RoomSubscription? =
        local.subscribe(publicationId)?.let(room::createRoomSubscription)

    override suspend fun leave(): Boolean = local.leave()
}
