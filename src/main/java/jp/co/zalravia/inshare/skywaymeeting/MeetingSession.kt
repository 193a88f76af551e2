/*
 * Holds one meeting's connection, local camera and mic publications and received remote videos in
 * a single object, and reports every change through emit as an event name with a map. join sets up
 * the SDK context, opens or creates a room, joins as a member, publishes camera and mic where
 * permission allows, then subscribes to what is already published. leave clears all state at once
 * and hands SDK release to a background job chained after the previous one. SDK callbacks post to
 * the main handler before touching shared maps. The generation counter ties each async step to one
 * join: leave bumps it, and steps holding an older value stop.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.core.content.Stream
import com.garrebex.skyway.core.content.local.LocalAudioStream
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.content.local.source.AudioSource
import com.garrebex.skyway.core.content.local.source.CameraSource
import com.garrebex.skyway.core.content.remote.RemoteVideoStream
import com.garrebex.skyway.core.content.sink.AudioSink
import com.garrebex.skyway.core.util.Logger
import com.garrebex.skyway.room.Room
import com.garrebex.skyway.room.RoomPublication
import com.garrebex.skyway.room.member.LocalRoomMember
import com.garrebex.skyway.room.member.RoomMember
import com.garrebex.skyway.room.sfu.SFURoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

/**
 * 会議の状態をまとめて持つシングルトン。
 *
 * SDK の Room / Member / Publication の handler は任意のスレッドから呼ばれる
 * ため、本体は main に移して処理する。重い処理（join / publish / subscribe / leave）
 * は suspend にして scope 上で走らせる。入退室の競合は generation で見分ける。
 */
object MeetingSession {
    /**
     * Publication metadata that marks a video as screen share; subscribeIfNeeded and emitMembers
     * compare it exactly to route that video to shareVideos and keep it out of the camera flag.
     */
    const val SCREEN_METADATA = "screenshare"

    private const val TAG = "SkywayMeeting"

    /**
     * Main.immediate runs launched work at once when already on the main thread; SupervisorJob
     * keeps one failing subscribe or leave job from cancelling the others.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Target of every SDK room and context callback and of the audio device callback, so shared
     * state changes happen on the main looper.
     */
    internal val main = Handler(Looper.getMainLooper())

    /**
     * Receives onState, onMembers, onError and onTokenWillExpire with their payloads; while null,
     * events are dropped.
     */
    var emit: ((String, Map<String, Any?>) -> Unit)? = null

    // leave() のたびに進む。途中の処理はこれが変わったら諦める。
    internal var generation = 0

    /**
     * Kept from the last join so leave can still stop the service and unregister the audio
     * callback after member is cleared.
     */
    private var appContext: Context? = null
    private var room: Room? = null
    internal var member: LocalRoomMember? = null

    // 直前の退室の後片付け。次の入室はこれが終わるのを待ってから始める。
    private var leaveJob: Job? = null

    private var micStream: LocalAudioStream? = null
    private var micPublication: RoomPublication? = null
    private var camPublication: RoomPublication? = null
    /**
     * micOn and camOn are true only while a publication exists and was last enabled; the toggles
     * return early when asked for the current value.
     */
    private var micOn = false
    private var camOn = false
    /**
     * Preferred facing; startCamera flips it when the device lacks a camera of that facing.
     */
    private var front = true
    /**
     * Lets stopCamera run twice harmlessly and lets switchCamera change only a live capture.
     */
    private var capturing = false

    /**
     * Compared with sfu-legacy, p2p and sfu; any other string opens a plain Room with SFU
     * publications but does not filter P2P ones.
     */
    private var roomType = "sfu"

    // id -> stream。表示用。
    private val camVideos = mutableMapOf<String, RemoteVideoStream>()
    /**
     * One screen video per member id; a second share video from the same member replaces the
     * first.
     */
    private val shareVideos = mutableMapOf<String, RemoteVideoStream>()

    // pubId -> (相手 id, 画面共有か)。解除時に表示からも外す。
    internal val subscribed = mutableMapOf<String, Pair<String, Boolean>>()

    /**
     * Last state sent by setState; leave reads it to decide whether to report idle.
     */
    private var state = "idle"

    // 表示中のビュー。弱参照なので破棄されたビューは自然に外れる。
    private val views: MutableSet<SkywayVideoView> =
        Collections.newSetFromMap(WeakHashMap())

    // ────────── 入室〜退室 ──────────

    suspend fun join(
        context: Context,
        token: String,
        roomName: String?,
        roomType: String?,
        myName: String?,
        memberName: String?,
    ): Map<String, Any?> {
        // Joining while in a meeting leaves first, which bumps generation before gen is read
        // below.
        if (member != null || room != null) leave()
        // 前の退室の後片付けと重ならないように待つ。
        leaveJob?.join()
        // Snapshot that alive compares after each suspending step; a leave in between makes them
        // differ and aborts the join.
        val gen = generation
        val ctx = context.applicationContext
        appContext = ctx
        this.roomType = roomType ?: "sfu"
        setState("connecting")
        val notices = mutableListOf<String>()
        try {
            // 権限の有無だけ先に取る。
            val wantCam = granted(context, Manifest.permission.CAMERA)
            val wantMic = granted(context, Manifest.permission.RECORD_AUDIO)
            // 前の通話の残りを捨ててから作り直す。
            if (SkyWayContext.isSetup()) {
                // A failing dispose is ignored so setup can still be tried.
                try { SkyWayContext.dispose() } catch (_: Throwable) {}
            }
            // Each context handler posts to main because the SDK may call it from any thread.
            SkyWayContext.setOnReconnectStartHandler {
                main.post { setState("reconnecting") }
            }
            SkyWayContext.setOnReconnectSuccessHandler {
                main.post { setState("connected") }
            }
            SkyWayContext.setOnTokenRefreshingNeededHandler {
                main.post { emit?.invoke("onTokenWillExpire", emptyMap<String, Any>()) }
            }
            SkyWayContext.setOnTokenExpiredHandler {
                main.post {
                    emitError("token-expired", "会議のトークンの期限が切れました。入り直してください")
                    setState("disconnected", "token-expired")
                }
            }
            SkyWayContext.setOnErrorHandler { t ->
                val msg = t.message
                main.post {
                    emitError("fatal", msg)
                    setState("disconnected", "fatal")
                }
            }
            // A false setup becomes an exception so the catch below runs leave and reports
            // join-failed.
            if (!SkyWayContext.setup(ctx, token, SkyWayContext.Options(Logger.LogLevel.WARN))) {
                throw MeetingException("SkyWay に接続できませんでした（トークンかネットワークを確かめてください）")
            }
            alive(gen)

            val joined = if (this.roomType == "sfu-legacy") {
                SFURoom.findOrCreate(roomName)
            } else {
                Room.findOrCreate(roomName)
            }
            if (joined == null) throw MeetingException("会議のルームを開けませんでした")
            room = joined
            // Handlers are attached as soon as room is stored, so leave always clears them from
            // the same room object.
            setRoomHandlers(joined)
            alive(gen)

            // An empty memberName becomes null; the display name travels as JSON metadata that
            // nameOf reads back on other members.
            val m = joined.join(
                RoomMember.Init(name = memberName?.ifEmpty { null }, metadata = metadata(myName))
            )
            if (m == null) throw MeetingException("会議に入れませんでした")
            member = m
            alive(gen)
            // Picks an output now, then re-picks on each device change until leave unregisters the
            // callback.
            routeAudio()
            watchAudioDevices()

            // The lambda reads camOn on each call, so MeetingBackground sees later toggles.
            MeetingBackground.isCameraOn = { camOn }
            MeetingBackground.attach(context.applicationContext)

            // カメラが使えなくても映像なしで入る。
            if (!wantCam) {
                notices += "camera-denied"
            } else try {
                startCamera(context.applicationContext)
                val stream = localVideo ?: CameraSource.createStream().also { localVideo = it }
                val pub = m.publish(stream, publicationOptions())
                    ?: throw MeetingException("カメラの映像を送れませんでした")
                camPublication = pub
                camOn = true
                MeetingBackground.watchLocal(stream)
            } catch (e: Exception) {
                // A MeetingException with gone set is rethrown so the whole join aborts instead of
                // continuing without camera.
                if (e is MeetingException && e.gone) throw e
                Log.w(TAG, "camera", e)
                // On camera failure capture stops and the stream is dropped, so the join goes on
                // without video and adds camera-failed to notices.
                stopCamera()
                localVideo = null
                notices += "camera-failed"
            }
            alive(gen)

            if (!wantMic) {
                notices += "mic-denied"
            } else try {
                AudioSource.start()
                val stream = AudioSource.createStream()
                micStream = stream
                val pub = m.publish(stream, publicationOptions())
                    ?: throw MeetingException("声を送れませんでした")
                micPublication = pub
                micOn = true
            } catch (e: Exception) {
                if (e is MeetingException && e.gone) throw e
                Log.w(TAG, "mic", e)
                notices += "mic-failed"
            }
            alive(gen)

            // The service gets the final mic and camera flags after both attempts.
            MeetingService.start(context.applicationContext, micOn, camOn)

            // 既にいる人を見る。
            for (pub in joined.publications) subscribeIfNeeded(pub)
            // Publications already in the room were queued for subscription just above; later ones
            // arrive through the published handler.
            setState("connected")
            emitMembers()
            refreshViews()
            // Example result when camera permission is missing: memberId, mic true, camera false,
            // notices containing camera-denied.
            return mapOf(
                "memberId" to m.id,
                "mic" to micOn,
                "camera" to camOn,
                "notices" to notices,
            )
        } catch (e: Exception) {
            // 途中で leave() が呼ばれていたら後片付けはそちらに任せる。
            if (gen != generation) throw e
            // Only a join whose generation still matches cleans up here; leave runs first, so the
            // reported state ends as disconnected with join-failed.
            leave()
            setState("disconnected", "join-failed")
            throw e
        }
    }

    /**
     * The synchronous part empties all state so views and member lists see an empty meeting at
     * once; SDK release happens in the chained job.
     */
    suspend fun leave() {
        // Bumping generation makes any running join, toggle or subscribe see a mismatch.
        generation++
        val m = member
        val r = room
        val ctx = appContext
        member = null
        room = null
        // Handlers are detached first so late callbacks from this room no longer post work.
        r?.let { clearRoomHandlers(it) }
        camVideos.clear(); shareVideos.clear(); subscribed.clear()
        // Values are copied out before clearing because the release job receives them as
        // arguments.
        val cam = localVideo
        val mic = micStream != null
        // Release is needed if the SDK context is set up or a room or member existed.
        val wasSkyway = SkyWayContext.isSetup() || m != null || r != null
        localVideo = null
        camOn = false; micOn = false
        micPublication = null; camPublication = null; micStream = null
        MeetingBackground.detach()
        refreshViews()
        if (ctx != null) MeetingService.stop(ctx)
        unwatchAudioDevices()

        // SDK 側の解放は非同期に回す。前の後片付けが終わってから始める。
        val previous = leaveJob
        // The new job receives the previous one so releases run in order; join waits on leaveJob
        // before starting.
        leaveJob = scope.launch {
            jp.co.zalravia.inshare.skywaymeeting.leaveJob(previous, m, r, mic, wasSkyway, ctx, cam)
        }
        (leaveJob as Job).join()
        // closed, disconnected and idle are kept, so a room-closed, token-expired or fatal reason
        // set before leave is not overwritten.
        if (state == "connecting" || state == "connected" || state == "reconnecting") {
            setState("idle")
        }
        // Sent even when nothing was joined, so listeners always end with an empty list.
        emit?.invoke("onMembers", mapOf("members" to emptyList<Map<String, Any?>>()))
    }


    // ────────── マイク・カメラ・カメラ反転 ──────────

    suspend fun setMicEnabled(context: Context, on: Boolean): Boolean {
        // Returns false outside a meeting; otherwise returns the resulting mic state.
        val m = member ?: return false
        val gen = generation
        if (on == micOn) return micOn
        if (on) {
            val pub = micPublication
            // An existing publication is re-enabled instead of published again, so off then on
            // reuses one publication.
            if (pub != null) {
                pub.enable()
            } else {
                if (!granted(context, Manifest.permission.RECORD_AUDIO)) {
                    emitError("mic-denied", "マイクの使用が許可されていません（設定 › アプリ › Creative Studio › 権限 で許可できます）")
                    return false
                }
                AudioSource.start()
                val stream = AudioSource.createStream()
                micStream = stream
                val made = m.publish(stream, publicationOptions())
                // A leave during publish cleans up the mic; the old room's publication isn't kept.
                if (gen != generation) return false
                // publish may return null, and then micOn below stays false.
                micPublication = made
            }
            micOn = micPublication != null
        } else {
            // Off only disables the publication; it is kept for the next on.
            micPublication?.disable()
            micOn = false
        }
        return micOn
    }

    suspend fun setCameraEnabled(context: Context, on: Boolean): Boolean {
        val m = member ?: return false
        val gen = generation
        if (on == camOn) return camOn
        if (on) {
            if (!granted(context, Manifest.permission.CAMERA)) {
                emitError("camera-denied", "カメラの使用が許可されていません（設定 › アプリ › Creative Studio › 権限 で許可できます）")
                return false
            }
            // Capture starts on every on because off stops it, unlike the mic.
            startCamera(context.applicationContext)
            val stream = localVideo ?: CameraSource.createStream().also { localVideo = it }
            val pub = camPublication
            // Reuses the disabled publication when one exists; otherwise publishes the stream.
            if (pub != null) pub.enable() else {
                val made = m.publish(stream, publicationOptions())
                // A leave during publish stops capture; the old room's publication isn't kept.
                if (gen != generation) return false
                camPublication = made
            }
            MeetingBackground.watchLocal(stream)
            // A null publish result leaves camOn false.
            camOn = camPublication != null
        } else {
            camPublication?.disable()
            // Stopping capture here means the next on must go through startCamera again.
            stopCamera()
            camOn = false
        }
        // Views re-read videoStream, which returns the local stream only while camOn is true.
        refreshViews()
        return camOn
    }

    /**
     * Returns the facing now in use; if no camera of the other facing exists, nothing changes and
     * the current facing is returned.
     */
    fun switchCamera(context: Context): String {
        val next = !front
        val name = cameraName(context, next) ?: return label(front)
        // Without live capture only front changes, and the next startCamera uses it.
        if (capturing) CameraSource.changeCamera(name)
        front = next
        CameraExtras.reset()
        refreshViews()
        return label(front)
    }

    /**
     * Any throwable from the SDK is reported as false.
     */
    fun updateToken(token: String): Boolean =
        try { SkyWayContext.updateAuthToken(token) } catch (_: Throwable) { false }

    // ────────── 内部 ──────────

    private var localVideo: LocalVideoStream? = null

    private fun startCamera(context: Context) {
        // Example: front is true and the device has only a back camera; front becomes false and
        // the back camera is used. With no camera at all it throws.
        var name = cameraName(context, front)
        if (name == null) {
            // 指定の向きのカメラが無い端末では、ある方にする。
            val other = cameraName(context, !front)
            if (other != null) front = !front
            name = other ?: throw MeetingException("カメラが見つかりません")
        }
        // Requests 1280 by 720 at 30 frames per second.
        CameraSource.startCapturing(
            context, name, CameraSource.CapturingOptions(1280, 720, 30)
        )
        capturing = true
    }

    internal fun stopCamera() {
        if (!capturing) return
        // Errors while stopping are ignored so the flag and extras still reset.
        try { CameraSource.stopCapturing() } catch (_: Throwable) {}
        capturing = false
        CameraExtras.reset()
    }

    /**
     * Uses the first camera the SDK lists for that facing, or null if there is none.
     */
    private fun cameraName(context: Context, front: Boolean): String? =
        (if (front) CameraSource.getFrontCameras(context) else CameraSource.getBackCameras(context))
            .firstOrNull()

    /**
     * P2P only for a p2p room; every other room type publishes as SFU.
     */
    private fun publicationOptions(): RoomPublication.Options =
        RoomPublication.Options(
            type = if (roomType == "p2p") RoomPublication.Type.P2P else RoomPublication.Type.SFU
        )

    // ────────── 音声出力先 ──────────

    private var audioCallback: AudioDeviceCallback? = null

    private fun watchAudioDevices() {
        // Needs the context from join; without it or an AudioManager, nothing is watched.
        val ctx = appContext ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Unregisters any earlier callback first so only one stays registered.
        unwatchAudioDevices()
        // 機器の抜き差しのたびに出力先を選び直す。
        val cb = WatchAudioDevicesCallback()
        am.registerAudioDeviceCallback(cb, main)
        audioCallback = cb
    }

    private fun unwatchAudioDevices() {
        val cb = audioCallback ?: return
        // The field is cleared before lookup, so a second call does nothing even if the manager is
        // missing.
        audioCallback = null
        val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        am.unregisterAudioDeviceCallback(cb)
    }

    // Bluetooth → 有線 → USB の順に繋がっている出力を選び、無ければスピーカーにする。
    internal fun routeAudio() {
        // Example: SCO and wired headphones both attached, so SCO is chosen because it comes
        // earlier in the list. BLE headsets count only on Android 12 and later. A false result or
        // exception from the chosen device falls back to the built-in speaker.
        val ctx = appContext ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val types = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }.toSet()
        val candidates = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_BLE_HEADSET)
            }
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
        }
        val pick = candidates.firstOrNull { it in types }
        if (pick != null && runCatching { AudioSink.enableSpeakerMode(ctx, pick) }.getOrDefault(false)) return
        runCatching { AudioSink.enableSpeakerMode(ctx, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) }
    }

    private fun setRoomHandlers(r: Room) {
        // closed is set before leave, and leave keeps that state.
        r.setOnClosedHandler {
            main.post { setState("closed", "room-closed"); scope.launch { leave() } }
        }
        r.setOnMemberJoinedHandler {
            main.post { emitMembers() }
        }
        r.setOnMemberLeftHandler { m ->
            val id = m.id
            main.post { memberLeft(id) }
        }
        r.setOnMemberMetadataUpdatedHandler { _, _ -> main.post { emitMembers() } }
        r.setOnStreamPublishedHandler { pub -> main.post { subscribeIfNeeded(pub) } }
        r.setOnStreamUnpublishedHandler { pub -> main.post { unsubscribed(pub) } }
        // 公開の有効・無効が変わったら一覧を出し直す。
        r.setOnPublicationEnabledHandler { main.post { emitMembers() } }
        r.setOnPublicationDisabledHandler { main.post { emitMembers() } }
    }

    private fun clearRoomHandlers(r: Room) {
        // Null handlers stop this room from reaching this object after leave.
        r.setOnClosedHandler(null)
        r.setOnMemberJoinedHandler(null)
        r.setOnMemberLeftHandler(null)
        r.setOnMemberMetadataUpdatedHandler(null)
        r.setOnStreamPublishedHandler(null)
        r.setOnStreamUnpublishedHandler(null)
        r.setOnPublicationEnabledHandler(null)
        r.setOnPublicationDisabledHandler(null)
    }

    private fun subscribeIfNeeded(pub: RoomPublication) {
        val m = member ?: return
        val pid = pub.publisher?.id ?: return
        // Own publications, content other than audio or video, and P2P publications in an sfu room
        // are skipped.
        if (pid == m.id) return
        if (pub.contentType != Stream.ContentType.VIDEO &&
            pub.contentType != Stream.ContentType.AUDIO) return
        // SFU ルームでは P2P の公開は購読しない。
        if (roomType == "sfu" && pub.type == RoomPublication.Type.P2P) return
        // Duplicate published events for one id are ignored.
        if (pub.id in subscribed) return
        val isShare = pub.contentType == Stream.ContentType.VIDEO &&
            pub.metadata == SCREEN_METADATA
        // The entry is recorded before the launch, so a repeat event during subscribing is ignored
        // too.
        subscribed[pub.id] = pid to isShare
        val pubId = pub.id
        val gen = generation
        // The member and gen are captured so the launched work belongs to this join.
        scope.launch {
            jp.co.zalravia.inshare.skywaymeeting.subscribeIfNeeded(m, pubId, gen, pid, isShare)
        }
    }

    internal fun gotVideo(memberId: String, screen: Boolean, stream: RemoteVideoStream) {
        (if (screen) shareVideos else camVideos)[memberId] = stream
        refreshViews()
        emitMembers()
    }

    private fun unsubscribed(pub: RoomPublication) {
        // Publications never recorded are ignored; audio ones only refresh the member list.
        val info = subscribed.remove(pub.id) ?: return
        if (pub.contentType == Stream.ContentType.VIDEO) {
            (if (info.second) shareVideos else camVideos).remove(info.first)
            refreshViews()
        }
        emitMembers()
    }

    private fun memberLeft(memberId: String) {
        // Drops every subscription of that member, video and audio alike.
        subscribed.entries.removeAll { it.value.first == memberId }
        camVideos.remove(memberId); shareVideos.remove(memberId)
        refreshViews()
        emitMembers()
    }

    internal fun emitMembers() {
        val r = room
        val m = member
        // Outside a meeting an empty list is sent.
        if (r == null || m == null) {
            emit?.invoke("onMembers", mapOf("members" to emptyList<Map<String, Any?>>())); return
        }
        // SFU ルームの P2P 公開は一覧に出さない。
        val pubs = r.publications.filter {
            !(roomType == "sfu" && it.type == RoomPublication.Type.P2P)
        }
        // Only other members in JOINED state are listed.
        val others = r.members.filter { it.id != m.id && it.state == RoomMember.State.JOINED }
        val list = others.map { mem ->
            val mine = pubs.filter { it.publisher?.id == mem.id }
            // カメラ映像は画面共有ではない映像の公開。
            val camPub = mine
                .filter {
                    it.contentType == Stream.ContentType.VIDEO &&
                        it.metadata != SCREEN_METADATA
                }
                .firstOrNull()
            val audioPub = mine.firstOrNull { it.contentType == Stream.ContentType.AUDIO }
            mapOf(
                "id" to mem.id,
                "name" to nameOf(mem.metadata),
                "video" to (camPub?.state == RoomPublication.State.ENABLED && camVideos[mem.id] != null),
                "audio" to (audioPub?.state == RoomPublication.State.ENABLED),
                "screen" to (shareVideos[mem.id] != null),
            )
        }
        emit?.invoke("onMembers", mapOf("members" to list))
    }

    // ────────── ビュー ──────────

    fun register(view: SkywayVideoView) { views += view }
    fun unregister(view: SkywayVideoView) { views -= view }

    /** "local" なら自分のカメラ、それ以外はメンバー id の映像。 */
    fun videoStream(memberId: String, screen: Boolean): Any? = when {
        // The local stream is returned only while the camera is on.
        memberId == "local" -> if (camOn) localVideo else null
        screen -> shareVideos[memberId]
        else -> camVideos[memberId]
    }

    fun isFrontCamera(): Boolean = front

    /**
     * Also requires live capture, unlike videoStream.
     */
    fun getLocalCameraStream(): LocalVideoStream? = if (camOn && capturing) localVideo else null

    private fun refreshViews() {
        // Iterates a copy so changes to the weak set during refresh don't disturb the loop.
        for (v in views.toList()) v.refresh()
    }

    // ────────── 状態 / helpers ──────────

    private fun setState(s: String, reason: String? = null) {
        state = s
        emit?.invoke("onState", mapOf("state" to s, "reason" to reason))
    }

    internal fun emitError(code: String, message: String?) {
        emit?.invoke("onError", mapOf("code" to code, "message" to message))
    }

    // 入室の途中で leave() が呼ばれていたら打ち切る。
    private fun alive(gen: Int) {
        // The true argument marks the exception that join's camera and mic catches rethrow.
        if (gen != generation) throw MeetingException("入室の途中で退出しました", true)
    }

    private fun granted(context: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * A null name removes the key, giving an empty object, and nameOf then returns an empty
     * string.
     */
    private fun metadata(name: String?): String = JSONObject().put("name", name).toString()

    private fun nameOf(metadata: String?): String {
        if (metadata.isNullOrEmpty()) return ""
        // Metadata that is not JSON, or has no name, yields an empty string.
        return try { JSONObject(metadata).optString("name", "") } catch (_: Throwable) { "" }
    }

    private fun label(front: Boolean): String = if (front) "front" else "back"

    /**
     * Lets callers that can't suspend start a leave without waiting for it.
     */
    fun leaveSoon() { scope.launch { leave() } }

}
