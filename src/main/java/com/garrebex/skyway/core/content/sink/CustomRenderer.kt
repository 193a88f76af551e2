package com.garrebex.skyway.core.content.sink

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Hands each frame, as I420, to the handler set with [setOnFrameHandler]. */
class CustomRenderer : Renderer {
    @Volatile private var onFrame: ((VideoFrame.I420Buffer) -> Unit)? = null

    private val frameSink = VideoSink { frame ->
        val handler = onFrame ?: return@VideoSink
        val i420 = frame.buffer.toI420()
        try {
            handler(i420)
        } finally {
            i420.release()
        }
    }

    override var isSetup: Boolean = true
        private set

    override val sink: VideoSink?
        get() = if (isSetup) frameSink else null

    /** The buffer is released after the handler returns. */
    fun setOnFrameHandler(handler: (VideoFrame.I420Buffer) -> Unit) {
        onFrame = handler
    }

    override fun dispose() {
        isSetup = false
        onFrame = null
    }
}
