/*
 * Wraps a local WebRTC audio track as a stream of the AUDIO content type, with track calls and
 * native calls working together on the same stream through the inherited nativePointer.
 */
package com.garrebex.skyway.core.content.local

import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.core.content.Stream
import com.garrebex.skyway.core.content.local.source.AudioSource

import org.webrtc.AudioTrack

class LocalAudioStream(
    private val source: AudioSource,
    val track: AudioTrack,
    dto: Dto
) : LocalStream(dto) {
    override val contentType: ContentType
        get() = ContentType.AUDIO

    @Deprecated("This API is deprecated.", ReplaceWith(""))
    fun setVolume(volume: Double) {
        // Passes the volume straight to the WebRTC track without range checking.
        track.setVolume(volume)
    }

    /**
     * Releases the WebRTC track first, then the native object referenced by nativePointer.
     */
    override fun dispose() {
        track.dispose()
        nativeDispose(nativePointer)
    }

    /** @suppress */
    private external fun nativeDispose(ptr: Long)

    /** Get reference sound level value; 0.0 if the context is not set up */
    val audioLevel: Double
        get() {
            if (!SkyWayContext.isSetup()) {
                return 0.0
            }
            return nativeGetAudioLevel(nativePointer)
        }

    /** @suppress */
    private external fun nativeGetAudioLevel(ptr: Long): Double
}
