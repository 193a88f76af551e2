package com.garrebex.skyway.room.sfu

import com.garrebex.skyway.core.channel.Channel
import com.garrebex.skyway.room.RoomImpl

/** A room whose publications all go through the SFU. */
internal class SFURoom(channel: Channel) : RoomImpl(channel) {
    override val type = Type.SFU

    companion object {
        suspend fun findOrCreate(name: String?): SFURoom? = Channel.findOrCreate(name)?.let { SFURoom(it) }
    }
}
