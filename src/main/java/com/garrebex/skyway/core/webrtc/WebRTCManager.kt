package com.garrebex.skyway.core.webrtc

import android.content.Context
import com.garrebex.skyway.core.content.AudioProcessingManager
import java.util.UUID
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Holds the peer connection factory (with the SDK's audio device module and audio processing)
 * between setup and dispose, and makes the sources, tracks and texture helpers.
 */
internal object WebRTCManager {
    /** The current factory; a source made by another one belongs to an earlier setup. */
    var factory: PeerConnectionFactory? = null
        private set

    fun setup(context: Context) {
        if (factory != null) return
        JavaAudioDeviceModuleWrapper.setup(context, null, null, null, null, true, true)
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(JavaAudioDeviceModuleWrapper.audioDeviceModule)
            .setAudioProcessingFactory(AudioProcessingManager)
            .createPeerConnectionFactory()
    }

    fun isSetup(): Boolean = factory != null

    fun dispose() {
        factory?.dispose()
        factory = null
        JavaAudioDeviceModuleWrapper.audioDeviceModule?.release()
        JavaAudioDeviceModuleWrapper.audioDeviceModule = null
    }

    private fun current(): PeerConnectionFactory =
        factory ?: throw IllegalStateException("Please setup SkyWayContext first")

    fun createVideoSource(): VideoSource = current().createVideoSource(false)

    fun createVideoTrack(source: VideoSource): VideoTrack =
        current().createVideoTrack(UUID.randomUUID().toString(), source)

    fun createAudioTrack(): AudioTrack {
        val f = current()
        return f.createAudioTrack(UUID.randomUUID().toString(), f.createAudioSource(MediaConstraints()))
    }

    fun createSurfaceTextureHelper(): SurfaceTextureHelper =
        SurfaceTextureHelper.create("SkyWayCaptureThread", null)
}
