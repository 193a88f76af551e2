/*
 * Passes each recorded audio buffer to every registered processor, in the order they were
 * registered. A single lock guards the list, so adding, removing or clearing processors never
 * overlaps with a dispatch.
 */
package com.garrebex.skyway.core.content.local.source

import java.nio.ByteBuffer
import org.webrtc.audio.WebRtcAudioRecord

internal class InternalAudioProcessor :
    WebRtcAudioRecord.OnAudioBufferListener {
    private val audioProcessors = mutableListOf<AudioProcessor>()
    private val lock = Any()

    override fun onAudioBuffer(
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        buffer: ByteBuffer,
    ) {
        // Processors run on the callback thread while the lock is held, so a slow processor delays
        // recording and blocks registration changes.
        synchronized(lock) {
            audioProcessors.forEach {
                it.onData(audioFormat, channelCount, sampleRate, buffer)
            }
        }
    }

    fun addAudioProcessor(audioProcessor: AudioProcessor) {
        synchronized(lock) {
            audioProcessors.add(audioProcessor)
        }
    }

    fun removeAudioProcessor(audioProcessor: AudioProcessor) {
        synchronized(lock) {
            // If a processor was added twice, only its first entry is removed.
            audioProcessors.remove(audioProcessor)
        }
    }

    fun removeAllAudioProcessors() {
        synchronized(lock) {
            audioProcessors.clear()
        }
    }
}
