package com.garrebex.skyway.core.content.local.source

import java.nio.ByteBuffer

/**
 * Every registered processor receives the same buffer object in turn, so changing its position
 * affects those after it.
 */
interface AudioProcessor {
    /**
     * This method is called when a new audio data is available.
     * When you create your own process of the audio, you should implement this method.
     *
     * @param audioFormat the format of the audio data
     * @param channelCount the number of channels of the audio data
     * @param sampleRate the sample rate of the audio data
     * @param buffer the [ByteBuffer] that contains the audio data
     */
    fun onData(audioFormat: Int, channelCount: Int, sampleRate: Int, buffer: ByteBuffer)
}
