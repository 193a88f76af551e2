package com.garrebex.skyway.core.content.local.source

import com.garrebex.skyway.core.content.Factory
import com.garrebex.skyway.core.content.local.LocalAudioStream
import com.garrebex.skyway.core.webrtc.JavaAudioDeviceModuleWrapper
import com.garrebex.skyway.core.webrtc.WebRTCManager

/** The microphone, recorded by the SDK's audio device module. */
object AudioSource {
    @Volatile private var started = false
    private val internalAudioProcessor = InternalAudioProcessor()

    /** Starts recording; throws when the SDK isn't set up. */
    fun start() {
        started = true
        runCatching { JavaAudioDeviceModuleWrapper.startRecording() }
            .onFailure { started = false; throw it }
    }

    fun stop() {
        started = false
        if (WebRTCManager.isSetup()) JavaAudioDeviceModuleWrapper.stopRecording()
    }

    fun isStarted(): Boolean = started

    fun createStream(): LocalAudioStream =
        Factory.createLocalAudioStream(this, WebRTCManager.createAudioTrack())

    /** Gets the recorded buffers (the audio device module's listener). */
    internal fun getInternalAudioProcessor(): InternalAudioProcessor = internalAudioProcessor
}
