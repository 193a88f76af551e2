/*
 * Wraps a Channel as a room. The members and publications lists are rebuilt from the channel's own
 * lists on every read, and each core object is wrapped through the create… factories. Bots are
 * filtered out of the members list. A publication is kept only if it is P2P or has an origin. The
 * init block points the channel's closed callback at onClosedHandler; the other handlers are only
 * stored here. LocalRoomMemberImpl locks publishMutex around each publish. The companion
 * findOrCreate builds a RoomImpl over a found or created channel.
 */
package com.garrebex.skyway.room

import com.garrebex.skyway.core.channel.Channel
import com.garrebex.skyway.core.channel.Publication
import com.garrebex.skyway.core.channel.Subscription
import com.garrebex.skyway.core.channel.member.LocalMember
import com.garrebex.skyway.core.channel.member.Member
import com.garrebex.skyway.room.member.LocalRoomMember
import com.garrebex.skyway.room.member.LocalRoomMemberImpl
import com.garrebex.skyway.room.member.RoomMember
import kotlinx.coroutines.sync.Mutex

/**
 * A room over a channel: its members without bots, and the publications that others can
 * subscribe to (P2P ones and SFU-forwarded ones).
 */
abstract class Room internal constructor(private val channel: Channel) {
    /**
     * SFURoom reports SFU. For an SFU room, LocalRoomMemberImpl publishes with type SFU whatever
     * options it is given.
     */
    enum class Type { DEFAULT, SFU }

    abstract val type: Type

    abstract suspend fun join(memberInit: RoomMember.Init): LocalRoomMember?

    val members: List<RoomMember>
        get() = channel.members.filter { it.type != Member.Type.BOT }.mapNotNull(::createRoomMember)

    /**
     * An SFU publication without an origin is left out of this list. Each read makes new
     * RoomPublication wrappers, so two reads do not return the same objects.
     */
    val publications: List<RoomPublication>
        get() = channel.publications
            .filter { it.type == Publication.Type.P2P || it.origin != null }
            .map(::createRoomPublication)

    /** Serialises publishing with the reporting of published streams. */
    internal val publishMutex = Mutex()

    // Set through the set…Handler functions.
    var onClosedHandler: (() -> Unit)? = null; private set
    /**
     * Like onClosedHandler, the handlers down to onPublicationDisabledHandler can only be written
     * from outside through their set…Handler functions.
     */
    var onMemberJoinedHandler: ((RoomMember) -> Unit)? = null; private set
    var onMemberLeftHandler: ((RoomMember) -> Unit)? = null; private set
    var onMemberMetadataUpdatedHandler: ((RoomMember, String) -> Unit)? = null; private set
    var onStreamPublishedHandler: ((RoomPublication) -> Unit)? = null; private set
    var onStreamUnpublishedHandler: ((RoomPublication) -> Unit)? = null; private set
    var onPublicationEnabledHandler: ((RoomPublication) -> Unit)? = null; private set
    var onPublicationDisabledHandler: ((RoomPublication) -> Unit)? = null; private set
    /**
     * These six have public setters and no set…Handler function. Room itself only stores them;
     * nothing in this class calls them.
     */
    var onMemberListChangedHandler: (() -> Unit)? = null
    var onPublicationListChangedHandler: (() -> Unit)? = null
    var onSubscriptionListChangedHandler: (() -> Unit)? = null
    var onPublicationMetadataUpdatedHandler: ((RoomPublication, String) -> Unit)? = null
    var onPublicationSubscribedHandler: ((RoomSubscription) -> Unit)? = null
    var onPublicationUnsubscribedHandler: ((RoomSubscription) -> Unit)? = null

    /**
     * The channel keeps a closure that reads onClosedHandler when the channel closes, so a handler
     * set after construction is still called. Any closed handler the channel already had is
     * replaced.
     */
    init {
        channel.onClosedHandler = { onClosedHandler?.invoke() }
    }

    fun setOnClosedHandler(handler: (() -> Unit)?) { onClosedHandler = handler }

    fun setOnMemberJoinedHandler(handler: ((RoomMember) -> Unit)?) { onMemberJoinedHandler = handler }

    fun setOnMemberLeftHandler(handler: ((RoomMember) -> Unit)?) { onMemberLeftHandler = handler }

    fun setOnMemberMetadataUpdatedHandler(handler: ((RoomMember, String) -> Unit)?) {
        onMemberMetadataUpdatedHandler = handler
    }

    fun setOnStreamPublishedHandler(handler: ((RoomPublication) -> Unit)?) { onStreamPublishedHandler = handler }

    fun setOnStreamUnpublishedHandler(handler: ((RoomPublication) -> Unit)?) { onStreamUnpublishedHandler = handler }

    fun setOnPublicationEnabledHandler(handler: ((RoomPublication) -> Unit)?) { onPublicationEnabledHandler = handler }

    fun setOnPublicationDisabledHandler(handler: ((RoomPublication) -> Unit)?) {
        onPublicationDisabledHandler = handler
    }

    /** Stops the room's events. */
    fun dispose() = channel.dispose()

    /** The local member becomes a [LocalRoomMemberImpl]; a bot is no room member. */
    internal fun createRoomMember(member: Member): RoomMember? = when {
        // This check comes before the bot check, so a LocalMember is wrapped as
        // LocalRoomMemberImpl whatever its type.
        member is LocalMember -> LocalRoomMemberImpl(this, member)
        member.type == Member.Type.BOT -> null
        else -> RoomMember(member)
    }

    /**
     * Each call makes a fresh wrapper that keeps this room, so its publisher is resolved through
     * this room's createRoomMember.
     */
    internal fun createRoomPublication(publication: Publication) = RoomPublication(this, publication)

    internal fun createRoomSubscription(subscription: Subscription) = RoomSubscription(subscription)

    /**
     * This always builds a RoomImpl. SFURoom has its own findOrCreate that wraps the channel as an
     * SFURoom instead.
     */
    companion object {
        /** The room named [name], made when missing; null on failure. */
        suspend fun findOrCreate(name: String?): Room? = Channel.findOrCreate(name)?.let { RoomImpl(it) }
    }
}
