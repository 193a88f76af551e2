// Stands in for the meeting SDK's native library and the cloud meeting service behind it: one
// in-memory service (token, connection, channels, members, publications, subscriptions, media)
// that the shadows in NativeShadows.kt call, and the peers (remote members) that the start and
// tests play.
package nativecore

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.core.channel.Channel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import java.util.Base64
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

// The service's records; Gson writes them as the JSON that the SDK reads.
internal class SMember(val id: String, val name: String?, var metadata: String?, val type: String) {
    var state = "JOINED"
}

internal class SPub(
    val id: String, val publisher: SMember, val origin: SPub?, val contentType: String, val metadata: String?,
    val type: String, @Transient val track: VideoTrack?,
) {
    var state = "ENABLED"
}

internal class SSub(val id: String, val subscriber: SMember, val publication: SPub, val contentType: String) {
    @Transient var feed: Feed? = null
}

internal class SChannel(val id: String, val name: String?) {
    val members = linkedMapOf<String, SMember>()
    val pubs = linkedMapOf<String, SPub>()
    val subs = linkedMapOf<String, SSub>()
    /** The SDK's channel objects that get events, with their joined member's id. */
    val watchers = IdentityHashMap<Channel, String?>()
}

/** The meeting service. A change is told at once to every channel object but the actor's. */
object MeetingCloud {
    private const val SCREEN = "screenshare"
    private val gson = Gson()
    private val channels = linkedMapOf<String, SChannel>()
    private val peers = mutableMapOf<String, Pair<SChannel, SMember>>()
    private val streams = mutableMapOf<Long, Any?>()
    private val feeds = mutableMapOf<Long, Feed>()
    private val settings = mutableMapOf<String, Any>()
    private val tokenTimers = Any()
    private var timers: Handler? = null
    private var nextPointer = 1L
    private var connected = false
    private var tokenExp = 0L

    /** AudioProcessingManager's settings as last set. */
    val audioSettings: Map<String, Any> get() = synchronized(this) { settings.toMap() }

    // ── peers: remote PERSON members with metadata {"name":NAME}; unknown names throw ──

    /** [name] joins [room] (made when missing); gives its member id. */
    fun peerJoin(room: String, name: String): String = synchronized(this) {
        require(name !in peers) { "peer $name has already joined" }
        val ch = named(room) ?: newChannel(room)
        val m = join(ch, null, name, metadataOf(name), "PERSON") ?: throw IllegalArgumentException("$name is taken in $room")
        peers[name] = ch to m
        m.id
    }

    /** Publishes generated media, [kind] video|audio|screen, [type] sfu|p2p; gives the publication id. */
    fun peerPublish(name: String, kind: String, type: String = "sfu"): String = synchronized(this) {
        val (ch, m) = peer(name)
        require(type == "sfu" || type == "p2p") { "unknown type $type" }
        peerPub(ch, m, kind)?.id
            ?: publish(ch, m, if (kind == "audio") "AUDIO" else "VIDEO", SCREEN.takeIf { kind == "screen" }, type.uppercase(), null).id
    }

    fun peerSetEnabled(name: String, kind: String, enabled: Boolean) = synchronized(this) {
        val (ch, m) = peer(name)
        setEnabled(ch, peerPub(ch, m, kind) ?: throw IllegalArgumentException("$name has no $kind"), enabled)
    }

    fun peerUnpublish(name: String, kind: String) = synchronized(this) {
        val (ch, m) = peer(name)
        unpublish(ch, peerPub(ch, m, kind) ?: throw IllegalArgumentException("$name has no $kind"))
    }

    fun peerLeave(name: String) = synchronized(this) { peer(name).let { (ch, m) -> leave(ch, m) } }

    /** [name]'s metadata becomes {"name":[newName]}; the script still calls it [name]. */
    fun peerRename(name: String, newName: String) = synchronized(this) {
        val (ch, m) = peer(name)
        m.metadata = metadataOf(newName)
        tell(ch, m.id, "memberMetadataUpdated", m)
    }

    /** Closes [room], telling its members. */
    fun closeRoom(room: String) = synchronized(this) {
        close(named(room) ?: throw IllegalArgumentException("no room $room"))
    }

    // ── the connection: it drops and comes back, or fails for good ──

    fun dropConnection() = connectionEvent("reconnectStart", null)

    fun restoreConnection() = connectionEvent("reconnectSuccess", null)

    fun failConnection(message: String) = synchronized(this) { connectionEvent("error", message); disconnect() }

    private fun connectionEvent(event: String, message: String?) = synchronized(this) {
        check(connected) { "not connected" }
        SkyWayContext.onNativeEvent(event, message)
    }

    /** Forgets every channel, peer, stream, setting and the token, without events. */
    fun reset() = synchronized(this) {
        channels.values.toList().forEach { it.watchers.clear(); close(it) }
        streams.clear()
        settings.clear()
        disconnect()
    }

    private fun metadataOf(name: String) = JsonObject().apply { addProperty("name", name) }.toString()

    private fun peer(name: String) = peers[name] ?: throw IllegalArgumentException("no peer $name")

    private fun peerPub(ch: SChannel, m: SMember, kind: String): SPub? {
        require(kind in listOf("video", "audio", "screen")) { "unknown kind $kind" }
        return ch.pubs.values.firstOrNull {
            it.publisher === m && kind == if (it.contentType == "AUDIO") "audio" else if (it.metadata == SCREEN) "screen" else "video"
        }
    }

    // ── token: refreshing is needed a minute before exp, and it expires at exp ──

    internal fun setup(token: String): Boolean = synchronized(this) {
        val exp = expOf(token) ?: return false
        connected = true
        schedule(exp)
        true
    }

    internal fun updateToken(token: String): Boolean = synchronized(this) {
        val exp = expOf(token)?.takeIf { connected && it > tokenExp } ?: return false
        schedule(exp)
        true
    }

    internal fun disconnect() = synchronized(this) {
        connected = false
        main().removeCallbacksAndMessages(tokenTimers)
    }

    /** A JWT's exp (seconds) while it lies ahead, else null. */
    private fun expOf(token: String): Long? = runCatching {
        val part = token.split('.').also { require(it.size == 3) }[1]
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(part))).asJsonObject["exp"].asLong
    }.getOrNull()?.takeIf { it * 1000 > System.currentTimeMillis() }

    private fun schedule(exp: Long) {
        tokenExp = exp
        val main = main()
        main.removeCallbacksAndMessages(tokenTimers)
        val now = SystemClock.elapsedRealtime()
        val deadline = now + exp * 1000 - System.currentTimeMillis()
        main.postDelayed({ SkyWayContext.onNativeEvent("tokenRefreshingNeeded", null) }, tokenTimers, deadline - 60_000 - now)
        main.postDelayed({ SkyWayContext.onNativeEvent("tokenExpired", null) }, tokenTimers, deadline - now)
    }

    /** One handler: removing messages by token finds only those of the same handler. */
    private fun main(): Handler =
        timers?.takeIf { it.looper == Looper.getMainLooper() } ?: Handler(Looper.getMainLooper()).also { timers = it }

    // ── what the shadows call; null or false when refused ──

    internal fun open(channel: Channel, name: String?): String? = synchronized(this) {
        if (!connected) return null
        val ch = name?.let(::named) ?: newChannel(name)
        ch.watchers[channel] = null
        gson.toJson(
            mapOf(
                "id" to ch.id, "name" to ch.name, "members" to ch.members.values.toList(),
                "publications" to ch.pubs.values.toList(), "subscriptions" to ch.subs.values.toList(),
            )
        )
    }

    internal fun dispose(channel: Channel) = synchronized(this) { channels.values.forEach { it.watchers.remove(channel) } }

    internal fun join(channel: Channel, channelId: String, name: String?, metadata: String?): String? = synchronized(this) {
        val ch = channels[channelId]?.takeIf { connected } ?: return null
        join(ch, channel, name, metadata, "PERSON")?.let(gson::toJson)
    }

    internal fun publish(channelId: String, memberId: String, ptr: Long, contentType: String, type: String): String? =
        synchronized(this) {
            val ch = channels[channelId] ?: return null
            val m = ch.members[memberId]?.takeIf { ptr in streams } ?: return null
            gson.toJson(publish(ch, m, contentType, null, type, streams[ptr] as? VideoTrack))
        }

    /** Only the publisher may. */
    internal fun setEnabled(channelId: String, memberId: String, publicationId: String, enabled: Boolean): Boolean =
        synchronized(this) {
            val ch = channels[channelId] ?: return false
            setEnabled(ch, ch.pubs[publicationId]?.takeIf { it.publisher.id == memberId } ?: return false, enabled)
            true
        }

    /** A video subscription's stream (for the subscriber alone) plays the source's frames. */
    internal fun subscribe(channelId: String, memberId: String, publicationId: String): String? = synchronized(this) {
        val ch = channels[channelId] ?: return null
        val m = ch.members[memberId] ?: return null
        val p = ch.pubs[publicationId]?.takeIf { it.publisher !== m } ?: return null
        val s = SSub(uuid(), m, p, p.contentType)
        ch.subs[s.id] = s
        if (p.contentType == "VIDEO") s.feed = Feed(nextPointer++, p.origin ?: p).also { feeds[it.pointer] = it }
        tell(ch, m.id, "publicationSubscribed", s)
        val json = gson.toJsonTree(s).asJsonObject
        s.feed?.let { json.add("stream", gson.toJsonTree(mapOf("id" to uuid(), "nativePointer" to it.pointer))) }
        json.toString()
    }

    internal fun leave(channelId: String, memberId: String): Boolean = synchronized(this) {
        val ch = channels[channelId] ?: return false
        leave(ch, ch.members[memberId] ?: return false)
        true
    }

    /** A local stream's dto; [track] is its media (a VideoTrack feeds its subscribers). */
    internal fun register(track: Any?): String = synchronized(this) {
        streams[nextPointer] = track
        gson.toJson(mapOf("id" to uuid(), "nativePointer" to nextPointer++))
    }

    internal fun unregister(ptr: Long) = synchronized(this) { streams.remove(ptr); Unit }

    internal fun feed(ptr: Long): Feed? = synchronized(this) { feeds[ptr] }

    internal fun newHandle(): Long = synchronized(this) { nextPointer++ }

    internal fun set(key: String, value: Any): Boolean = synchronized(this) { settings[key] = value; true }

    internal fun clearSettings() = synchronized(this) { settings.clear() }

    // ── the changes ──

    private fun named(name: String) = channels.values.firstOrNull { it.name == name }

    private fun newChannel(name: String?) = SChannel(uuid(), name).also { channels[it.id] = it }

    /** A taken name is refused; [channel] is the joining client's channel object. */
    private fun join(ch: SChannel, channel: Channel?, name: String?, metadata: String?, type: String): SMember? {
        if (name != null && ch.members.values.any { it.name == name }) return null
        val m = SMember(uuid(), name, metadata, type)
        ch.members[m.id] = m
        if (channel != null) ch.watchers[channel] = m.id
        tell(ch, m.id, "memberJoined", m)
        return m
    }

    /** A PERSON's SFU publication is forwarded by the channel's BOT member, with origin = it. */
    private fun publish(ch: SChannel, m: SMember, content: String, metadata: String?, type: String, track: VideoTrack?): SPub {
        val p = SPub(uuid(), m, null, content, metadata, type, track)
        ch.pubs[p.id] = p
        tell(ch, m.id, "streamPublished", p)
        if (type == "SFU" && m.type == "PERSON") {
            val bot = ch.members.values.firstOrNull { it.type == "BOT" } ?: join(ch, null, null, null, "BOT")!!
            val f = SPub(uuid(), bot, p, content, metadata, type, null).also { it.state = p.state }
            ch.pubs[f.id] = f
            tell(ch, bot.id, "streamPublished", f)
        }
        return p
    }

    private fun forwards(ch: SChannel, p: SPub) = ch.pubs.values.filter { it.origin === p }

    private fun setEnabled(ch: SChannel, p: SPub, enabled: Boolean) {
        val state = if (enabled) "ENABLED" else "DISABLED"
        for (q in listOf(p) + forwards(ch, p)) if (q.state != state) {
            q.state = state
            tell(ch, q.publisher.id, if (enabled) "publicationEnabled" else "publicationDisabled", q)
        }
        feeds.values.forEach { it.update() }
    }

    private fun unpublish(ch: SChannel, p: SPub) {
        forwards(ch, p).forEach { unpublish(ch, it) }
        ch.subs.values.filter { it.publication === p }.forEach { unsubscribe(ch, it, p.publisher.id) }
        ch.pubs.remove(p.id)
        tell(ch, p.publisher.id, "streamUnpublished", p)
    }

    private fun unsubscribe(ch: SChannel, s: SSub, actor: String) {
        ch.subs.remove(s.id)
        s.feed?.let { feeds.remove(it.pointer); it.stop() }
        tell(ch, actor, "publicationUnsubscribed", s)
    }

    private fun leave(ch: SChannel, m: SMember) {
        ch.pubs.values.filter { it.publisher === m }.forEach { unpublish(ch, it) }
        ch.subs.values.filter { it.subscriber === m }.forEach { unsubscribe(ch, it, m.id) }
        ch.members.remove(m.id)
        m.state = "LEFT"
        tell(ch, m.id, "memberLeft", m)
        ch.watchers.values.removeAll { it == m.id }
        peers.values.removeAll { it.second === m }
    }

    private fun close(ch: SChannel) {
        channels.remove(ch.id)
        ch.subs.values.forEach { s -> s.feed?.let { feeds.remove(it.pointer); it.stop() } }
        peers.values.removeAll { it.first === ch }
        tell(ch, null, "closed", mapOf("id" to ch.id))
        ch.watchers.clear()
    }

    private fun tell(ch: SChannel, actor: String?, event: String, body: Any) {
        val json = gson.toJson(body)
        for ((channel, member) in ch.watchers.entries.toList()) {
            if (actor == null || member != actor) channel.onNativeEvent(event, json)
        }
    }

    private fun uuid() = UUID.randomUUID().toString()
}

/**
 * A subscribed video's frames to its sinks while the source is enabled and someone watches: the
 * app's camera track, or a peer's generated I420 frames at 30 fps on the main looper.
 */
internal class Feed(val pointer: Long, private val source: SPub) {
    private val sinks = CopyOnWriteArraySet<VideoSink>()
    private val main = Handler(Looper.getMainLooper())
    private val forwarder = VideoSink { frame -> if (source.state == "ENABLED") sinks.forEach { it.onFrame(frame) } }
    @Volatile private var alive = true
    private var forwarding = false
    private var ticking = false
    private var start = 0L
    private var count = 0L

    fun add(sink: VideoSink) { sinks.add(sink); update() }

    fun remove(sink: VideoSink) { sinks.remove(sink); update() }

    fun stop() { alive = false; update() }

    @Synchronized
    fun update() {
        val want = alive && sinks.isNotEmpty()
        val track = source.track
        if (track != null && want != forwarding) {
            forwarding = want
            if (want) track.addSink(forwarder) else runCatching { track.removeSink(forwarder) }
        } else if (track == null && want && source.state == "ENABLED" && !ticking) {
            ticking = true
            start = SystemClock.uptimeMillis()
            count = 0
            main.post(tick)
        }
    }

    private val tick: Runnable = object : Runnable {
        override fun run() {
            synchronized(this@Feed) {
                if (!alive || sinks.isEmpty() || source.state != "ENABLED") { ticking = false; return }
                count++
            }
            // A plain picture in the publisher's own colour; a screen share is larger.
            val screen = source.metadata == "screenshare"
            val buffer = JavaI420Buffer.allocate(if (screen) 1280 else 640, if (screen) 720 else 360)
            val seed = (source.publisher.name ?: "").hashCode()
            for ((plane, value) in listOf(buffer.dataY to 64 + (seed and 127), buffer.dataU to (seed shr 8), buffer.dataV to (seed shr 16))) {
                plane.put(ByteArray(plane.remaining()) { value.toByte() })
            }
            val frame = VideoFrame(buffer, 0, SystemClock.elapsedRealtimeNanos())
            sinks.forEach { it.onFrame(frame) }
            frame.release()
            main.postAtTime(this, start + count * 1000 / 30)
        }
    }
}
