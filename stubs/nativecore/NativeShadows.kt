// Stands in for the meeting SDK's native library and its cloud service: Robolectric shadows that
// implement every `external fun` under com.garrebex.skyway over MeetingCloud, the in-memory
// meeting service. List them in robolectric.properties `shadows=`.
package nativecore

import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.core.channel.Channel
import com.garrebex.skyway.core.channel.Publication
import com.garrebex.skyway.core.channel.member.LocalMember
import com.garrebex.skyway.core.content.AudioProcessingManager
import com.garrebex.skyway.core.content.Factory
import com.garrebex.skyway.core.content.local.LocalAudioStream
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.content.local.source.DataSource
import com.garrebex.skyway.core.content.remote.RemoteVideoStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.AudioTrack
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.WebRtcAudioRecord

@Implements(SkyWayContext::class)
class ShadowSkyWayContext {
    @Implementation fun nativeSetup(token: String): Boolean = MeetingCloud.setup(token)
    @Implementation fun nativeUpdateAuthToken(token: String): Boolean = MeetingCloud.updateToken(token)
    @Implementation fun nativeDispose() { MeetingCloud.disconnect() }
}

@Implements(Channel::class)
class ShadowChannel {
    @Implementation fun nativeFindOrCreate(channel: Channel, name: String?): String? = MeetingCloud.open(channel, name)
    @Implementation fun nativeJoin(channel: Channel, channelId: String, name: String?, metadata: String?): String? =
        MeetingCloud.join(channel, channelId, name, metadata)
    @Implementation fun nativeDispose(channel: Channel) { MeetingCloud.dispose(channel) }
}

@Implements(LocalMember::class)
class ShadowLocalMember {
    @Implementation fun nativePublish(channelId: String, memberId: String, streamPtr: Long, contentType: String, type: String): String? =
        MeetingCloud.publish(channelId, memberId, streamPtr, contentType, type)
    @Implementation fun nativeSubscribe(channelId: String, memberId: String, publicationId: String): String? =
        MeetingCloud.subscribe(channelId, memberId, publicationId)
    @Implementation fun nativeLeave(channelId: String, memberId: String): Boolean = MeetingCloud.leave(channelId, memberId)
}

@Implements(Publication::class)
class ShadowPublication {
    @Implementation fun nativeSetEnabled(channelId: String, memberId: String, publicationId: String, enabled: Boolean): Boolean =
        MeetingCloud.setEnabled(channelId, memberId, publicationId, enabled)
}

@Implements(Factory::class)
class ShadowFactory {
    @Implementation fun nativeCreateVideoStream(track: VideoTrack): String = MeetingCloud.register(track)
    @Implementation fun nativeCreateAudioStream(track: AudioTrack): String = MeetingCloud.register(track)
}

@Implements(DataSource::class)
class ShadowDataSource {
    @Implementation fun nativeCreateDataStream(): String = MeetingCloud.register(null)
}

@Implements(LocalVideoStream::class)
class ShadowLocalVideoStream {
    @Implementation fun nativeDispose(ptr: Long) { MeetingCloud.unregister(ptr) }
}

@Implements(LocalAudioStream::class)
class ShadowLocalAudioStream {
    @Implementation fun nativeDispose(ptr: Long) { MeetingCloud.unregister(ptr) }
    @Implementation fun nativeGetAudioLevel(ptr: Long): Double = WebRtcAudioRecord.lastRecordedLevel()
}

@Implements(RemoteVideoStream::class)
class ShadowRemoteVideoStream {
    @Implementation fun nativeAddSink(ptr: Long, sink: VideoSink) { MeetingCloud.feed(ptr)?.add(sink) }
    @Implementation fun nativeRemoveSink(ptr: Long, sink: VideoSink) { MeetingCloud.feed(ptr)?.remove(sink) }
}

/** Audio processing settings are kept (MeetingCloud.audioSettings); each setter succeeds. */
@Implements(AudioProcessingManager::class)
class ShadowAudioProcessingManager {
    @Implementation fun nativeCreate(): Long = MeetingCloud.newHandle()
    @Implementation fun nativeDispose() { MeetingCloud.clearSettings() }
    @Implementation fun nativeSetCompressionGainDB(compressionGainDB: Int): Boolean = MeetingCloud.set("compressionGainDB", compressionGainDB)
    @Implementation fun nativeSetEchoCancellerEnabled(enabled: Boolean): Boolean = MeetingCloud.set("echoCanceller", enabled)
    @Implementation fun nativeSetEchoCancellerMobileModeEnabled(enabled: Boolean): Boolean =
        MeetingCloud.set("echoCancellerMobileMode", enabled)
    @Implementation fun nativeSetGainController1Enabled(enabled: Boolean): Boolean = MeetingCloud.set("gainController1", enabled)
    @Implementation fun nativeSetNoiseSuppressionEnabled(enabled: Boolean): Boolean = MeetingCloud.set("noiseSuppression", enabled)
    @Implementation fun nativeSetTargetLevelDBFS(targetLevelDBFS: Int): Boolean = MeetingCloud.set("targetLevelDBFS", targetLevelDBFS)
}
