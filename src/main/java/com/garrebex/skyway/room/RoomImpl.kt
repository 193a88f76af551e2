/*
 * Bridges a core Channel to a Room by registering itself as the channel's handler for member,
 * stream, publication and subscription events. Each handler filters the event, wraps the core
 * object as its room counterpart and forwards it to the matching room handler. Where a
 * list-changed handler exists, it fires after the per-item handler. Stream-published events run on
 * a background coroutine under publishMutex, while the others run on the channel's calling thread.
 */
package com.garrebex.skyway.room

import com.garrebex.skyway.core.channel.Channel
import com.garrebex.skyway.core.channel.Publication
import com.garrebex.skyway.core.channel.Subscription
import com.garrebex.skyway.core.channel.member.Member
import com.garrebex.skyway.room.member.LocalRoomMember
import com.garrebex.skyway.room.member.LocalRoomMemberImpl
import com.garrebex.skyway.room.member.RoomMember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal open class RoomImpl(private val channel: Channel) :
    Room(channel) {
    override val type = Type.DEFAULT
    /**
     * onStreamPublished launches here, so its handlers run on the Default dispatcher and may
     * finish after events that arrive later.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Handlers are wired at construction so no channel event is missed before join; this replaces
     * any handlers already set on the channel.
     */
    init {
        initEventHandler()
    }

    /**
     * Returns null when the channel join returns null; otherwise the wrapped member is cast to
     * LocalRoomMemberImpl.
     */
    override suspend fun join(memberInit: RoomMember.Init): LocalRoomMember? {
        val init = memberInit.toCore()
        val member = channel.join(init) ?: return null
        return createRoomMember(member) as LocalRoomMemberImpl
    }

    private fun initEventHandler() {
        channel.onMemberJoinedHandler = this::onMemberJoined
        channel.onMemberLeftHandler = this::onMemberLeft
        channel.onMemberMetadataUpdatedHandler = this::onMemberMetadataUpdated
        channel.onStreamPublishedHandler = this::onStreamPublished
        channel.onStreamUnpublishedHandler = this::onStreamUnpublished
        channel.onPublicationEnabledHandler = this::onPublicationEnabled
        channel.onPublicationDisabledHandler = this::onPublicationDisabled
        channel.onPublicationMetadataUpdatedHandler = this::onPublicationMetadataUpdated
        channel.onPublicationSubscribedHandler = this::onPublicationSubscribed
        channel.onPublicationUnsubscribedHandler = this::onPublicationUnsubscribed
    }

    /**
     * BOT members are hidden from the room; the list-changed handler still fires even when
     * createRoomMember yields null.
     */
    private fun onMemberJoined(member: Member) {
        if (member.type != Member.Type.BOT) {
            createRoomMember(member)?.let {
                onMemberJoinedHandler?.invoke(it)
            }
            onMemberListChangedHandler?.invoke()
        }
    }

    /**
     * Same filtering as onMemberJoined, with the member wrapped again for the left event.
     */
    private fun onMemberLeft(member: Member) {
        if (member.type != Member.Type.BOT) {
            createRoomMember(member)?.let {
                onMemberLeftHandler?.invoke(it)
            }
            onMemberListChangedHandler?.invoke()
        }
    }

    private fun onMemberMetadataUpdated(
        member: Member,
        metadata: String
    ) {
        // Bot metadata changes are dropped, and nothing is sent if wrapping the member yields
        // null.
        if (member.type != Member.Type.BOT) {
            createRoomMember(member)?.let {
                onMemberMetadataUpdatedHandler?.invoke(it, metadata)
            }
        }
    }

    private fun onStreamPublished(publication: Publication) {
        scope.launch {
            // P2P publications always pass; any other type passes only when it has an origin, e.g.
            // an SFU publication with a non-null origin.
            if (publication.type == Publication.Type.P2P || publication.origin != null) {
                // The lock keeps concurrent launches from interleaving the published and
                // list-changed callbacks.
                publishMutex.withLock {
                    val p = createRoomPublication(publication)
                    onStreamPublishedHandler?.invoke(p)
                    onPublicationListChangedHandler?.invoke()
                }
            }
        }
    }

    private fun onStreamUnpublished(publication: Publication) {
        // Skipped only when both hold: SFU type and a PERSON publisher; an SFU publication by a
        // BOT, or a P2P one by a PERSON, is forwarded.
        if (publication.type != Publication.Type.SFU || publication.publisher.type != Member.Type.PERSON) {
            val p = createRoomPublication(publication)
            onStreamUnpublishedHandler?.invoke(p)
            onPublicationListChangedHandler?.invoke()
        }
    }

    private fun onPublicationEnabled(publication: Publication) {
        if (publication.type != Publication.Type.SFU || publication.publisher.type != Member.Type.PERSON) {
            val p = createRoomPublication(publication)
            onPublicationEnabledHandler?.invoke(p)
        }
    }

    private fun onPublicationDisabled(publication: Publication) {
        if (publication.type != Publication.Type.SFU || publication.publisher.type != Member.Type.PERSON) {
            val p = createRoomPublication(publication)
            onPublicationDisabledHandler?.invoke(p)
        }
    }

    private fun onPublicationMetadataUpdated(
        publication: Publication,
        metadata: String
    ) {
        // For SFU publications, report the publication whose origin is the updated one
        val p = if (publication.type == Publication.Type.SFU) channel.publications.firstOrNull { it.origin?.id == publication.id }
            ?: return else publication
        onPublicationMetadataUpdatedHandler?.invoke(createRoomPublication(p), metadata)
    }

    private fun onPublicationSubscribed(subscription: Subscription) {
        // Subscriptions by BOT subscribers are not reported, mirroring the member filtering.
        if (subscription.subscriber.type != Member.Type.BOT) {
            val s = createRoomSubscription(subscription)
            onPublicationSubscribedHandler?.invoke(s)
            onSubscriptionListChangedHandler?.invoke()
        }
    }

    private fun onPublicationUnsubscribed(subscription: Subscription) {
        if (subscription.subscriber.type != Member.Type.BOT) {
            val s = createRoomSubscription(subscription)
            onPublicationUnsubscribedHandler?.invoke(s)
            onSubscriptionListChangedHandler?.invoke()
        }
    }
}
