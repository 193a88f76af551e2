/*
 * Keeps a local copy of one channel's members, publications and subscriptions. `findOrCreate`
 * builds it from the JSON snapshot the native side returns, and `onNativeEvent`, `join`,
 * `published`, `subscribed` and `left` then patch it. The id and the three maps are written under
 * the channel's own monitor, and the `members` and `publications` getters copy under the same
 * lock. The private `member`, `publication` and `subscription` helpers reuse the object already
 * stored for an id, so the snapshot, events and replies all share one object per id. Handlers run
 * only after the lock is released, so a handler may call back into the channel.
 */
package com.garrebex.skyway.core.channel

import com.garrebex.skyway.core.channel.member.LocalMember
import com.garrebex.skyway.core.channel.member.Member
import com.garrebex.skyway.core.content.Factory
import com.garrebex.skyway.core.content.Stream
import com.garrebex.skyway.core.util.Util
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * A meeting channel. Its members, publications and subscriptions follow the native side's events
 * (the changes that other members make); each event then reaches its handler on the thread of the
 * change.
 */
class Channel private constructor() {
    /**
     * Set from the snapshot in `findOrCreate` and empty until then; `join`, `Publication` and
     * `LocalMember` send it to the native side as the channel id.
     */
    var id = ""
        private set

    /** This client's member once joined. */
    @Volatile
    var localMember: LocalMember? = null
        private set

    /**
     * Linked maps keep insertion order, so members and publications are listed in the order they
     * were first seen; every read and write of the three maps holds the channel's lock.
     */
    private val memberMap = linkedMapOf<String, Member>()
    private val publicationMap = linkedMapOf<String, Publication>()
    private val subscriptionMap = linkedMapOf<String, Subscription>()

    /**
     * Once `dispose` sets this, `onNativeEvent` returns before parsing for every later event.
     */
    @Volatile
    private var disposed = false

    /**
     * Copied under the lock, so the returned list is a snapshot that later events don't change.
     */
    val members: List<Member> get() = synchronized(this) { memberMap.values.toList() }
    val publications: List<Publication> get() = synchronized(this) { publicationMap.values.toList() }

    var onMemberJoinedHandler: ((Member) -> Unit)? = null
    var onMemberLeftHandler: ((Member) -> Unit)? = null
    var onMemberMetadataUpdatedHandler: ((Member, String) -> Unit)? = null
    var onStreamPublishedHandler: ((Publication) -> Unit)? = null
    var onStreamUnpublishedHandler: ((Publication) -> Unit)? = null
    var onPublicationEnabledHandler: ((Publication) -> Unit)? = null
    var onPublicationDisabledHandler: ((Publication) -> Unit)? = null
    var onPublicationMetadataUpdatedHandler: ((Publication, String) -> Unit)? = null
    var onPublicationSubscribedHandler: ((Subscription) -> Unit)? = null
    var onPublicationUnsubscribedHandler: ((Subscription) -> Unit)? = null
    var onClosedHandler: (() -> Unit)? = null

    companion object {
        /** The channel named [name], made when missing (a fresh one for null); null on failure. */
        suspend fun findOrCreate(name: String?): Channel? {
            // The channel object is made before the native call because the call takes the channel
            // itself.
            val channel = Channel()
            val json = channel.nativeFindOrCreate(channel, name) ?: return null
            val o = JsonParser.parseString(json).asJsonObject
            synchronized(channel) {
                channel.id = Util.getObjectId(json)
                // The reply must hold `members`, `publications` and `subscriptions` arrays, or the
                // Gson calls throw. Members are read first, so the publishers and subscribers that
                // the later entries name resolve to the member objects already in the map.
                o["members"].asJsonArray.forEach { channel.member(it.asJsonObject) }
                o["publications"].asJsonArray.forEach { channel.publication(it.asJsonObject) }
                o["subscriptions"].asJsonArray.forEach { channel.subscription(it.asJsonObject) }
            }
            return channel
        }
    }

    /** Joins as a new member; null when the native side refuses. */
    suspend fun join(init: Member.Init): LocalMember? {
        // A null reply returns null and leaves the maps and `localMember` unchanged.
        val json = nativeJoin(this, id, init.name, init.metadata) ?: return null
        val member = LocalMember(this, JsonParser.parseString(json).asJsonObject)
        synchronized(this) { memberMap[member.id] = member }
        // `Publication.enable` and `disable` read this field and return false while it is still
        // null.
        localMember = member
        return member
    }

    /** Stops this channel's events. */
    fun dispose() {
        // Set before the native teardown, so any event that checks the flag from now on is
        // dropped.
        disposed = true
        nativeDispose(this)
    }

    /** The native side reports another member's change, or the channel's closing. */
    internal fun onNativeEvent(event: String, json: String) {
        if (disposed) return
        val o = JsonParser.parseString(json).asJsonObject
        // The maps change under the lock, and the handler is picked outside it. For example,
        // `memberLeft` refreshes the member from the JSON, removes it from the map, and then
        // passes that same object to `onMemberLeftHandler`. Every event name not listed, such as
        // `streamPublished` or `publicationEnabled`, is read as a publication, which is added or
        // refreshed.
        val target: Any = synchronized(this) {
            when (event) {
                "memberJoined", "memberMetadataUpdated" -> member(o)
                "memberLeft" -> member(o).also { memberMap.remove(it.id) }
                "streamUnpublished" -> publication(o).also { publicationMap.remove(it.id) }
                "publicationSubscribed" -> subscription(o)
                "publicationUnsubscribed" -> subscription(o).also { subscriptionMap.remove(it.id) }
                "closed" -> this
                else -> publication(o)
            }
        }
        // The metadata handlers get the metadata just refreshed from the event, with null passed
        // as an empty string.
        when (event) {
            "memberJoined" -> onMemberJoinedHandler?.invoke(target as Member)
            "memberLeft" -> onMemberLeftHandler?.invoke(target as Member)
            "memberMetadataUpdated" -> (target as Member).let { onMemberMetadataUpdatedHandler?.invoke(it, it.metadata.orEmpty()) }
            "streamPublished" -> onStreamPublishedHandler?.invoke(target as Publication)
            "streamUnpublished" -> onStreamUnpublishedHandler?.invoke(target as Publication)
            "publicationEnabled" -> onPublicationEnabledHandler?.invoke(target as Publication)
            "publicationDisabled" -> onPublicationDisabledHandler?.invoke(target as Publication)
            "publicationMetadataUpdated" -> (target as Publication).let { onPublicationMetadataUpdatedHandler?.invoke(it, it.metadata.orEmpty()) }
            "publicationSubscribed" -> onPublicationSubscribedHandler?.invoke(target as Subscription)
            "publicationUnsubscribed" -> onPublicationUnsubscribedHandler?.invoke(target as Subscription)
            "closed" -> onClosedHandler?.invoke()
        }
    }

    /** The local member's own publication or subscription, as the native side returned it. */
    internal fun published(json: String) = synchronized(this) { publication(JsonParser.parseString(json).asJsonObject) }

    /**
     * Like `published`, this goes through the same lookup as events, so a subscription that an
     * event already added under the same id is returned rather than duplicated.
     */
    internal fun subscribed(json: String) = synchronized(this) { subscription(JsonParser.parseString(json).asJsonObject) }

    /** The local member left: drop it with its publications and subscriptions. */
    internal fun left(member: Member) = synchronized(this) {
        memberMap.remove(member.id)
        // Matching is by identity, which works because `member()` keeps exactly one object per id.
        publicationMap.values.removeAll { it.publisher === member }
        subscriptionMap.values.removeAll { it.subscriber === member }
    }

    /**
     * `getOrPut` keeps the first object made for an id, and `update` then copies metadata and
     * state from each later JSON. For example, `memberJoined` followed by `memberMetadataUpdated`
     * for the same id yields the same object with the new metadata.
     */
    private fun member(o: JsonObject): Member =
        memberMap.getOrPut(o["id"].asString) { Member(this, o) }.apply { update(o) }

    /**
     * Building a new publication resolves its publisher through `member()` and its origin through
     * a nested `publication()` call, and both can touch the maps. The new object is stored only
     * after construction, and an existing one is refreshed by `update`.
     */
    private fun publication(o: JsonObject): Publication = (
        publicationMap[o["id"].asString] ?: Publication(
            this, o, member(o["publisher"].asJsonObject), o.obj("origin")?.let(::publication)
        ).also { publicationMap[it.id] = it }
        ).apply { update(o) }

    /**
     * An existing subscription is returned as it is, with no update. Its stream is made only the
     * first time the id is seen. The subscriber and publication fields must be JSON objects, or
     * `!!` throws.
     */
    private fun subscription(o: JsonObject): Subscription = subscriptionMap.getOrPut(o["id"].asString) {
        val type = Stream.ContentType.valueOf(o["contentType"].asString)
        // Returns null for anything but a video subscription with a stream object, so audio and
        // data subscriptions carry no stream.
        val stream = Factory.createRemoteStream(type, o["stream"])
        Subscription(o["id"].asString, member(o.obj("subscriber")!!), publication(o.obj("publication")!!), type, stream)
    }

    private external fun nativeFindOrCreate(channel: Channel, name: String?): String?

    private external fun nativeJoin(channel: Channel, channelId: String, name: String?, metadata: String?): String?

    private external fun nativeDispose(channel: Channel)
}

/** A string field; null when missing or JSON null. */
internal fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

/**
 * Null when the key is missing or holds anything but an object, such as JSON null, a primitive or
 * an array; this is how a publication without an origin is read.
 */
internal fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
