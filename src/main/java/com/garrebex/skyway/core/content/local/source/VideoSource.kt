/*
 * Connects a capturer to WebRTC through a chain that runs the added processors on each frame.
 * `initialize` makes the webrtc source and texture helper and installs the chain. `createStream`
 * wraps a new track on that source. The chain passes its final frame to the sink the webrtc source
 * gave it. Processors sit in a copy-on-write list, so adding or removing one while frames flow
 * leaves the loop in progress untouched.
 */
package com.garrebex.skyway.core.content.local.source

import com.garrebex.skyway.core.content.Factory
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.util.Logger
import com.garrebex.skyway.core.webrtc.WebRTCManager
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.YuvConverter
import org.webrtc.VideoFrame as RtcFrame

/**
 * A source of local video. Frames from its capturer pass its [VideoProcessor]s, in the order they
 * were added, before they reach its streams.
 */
abstract class VideoSource {
    protected var source: org.webrtc.VideoSource? = null
    protected var textureHelper: SurfaceTextureHelper? = null
    protected val yuvConverter = YuvConverter()
    private val processors = CopyOnWriteArrayList<VideoProcessor>()

    /** Runs the processors on each captured frame, as the webrtc source's processor. */
    private val chain = object : org.webrtc.VideoProcessor {
        @Volatile private var sink: VideoSink? = null

        override fun setSink(sink: VideoSink?) {
            this.sink = sink
        }

        override fun onCapturerStarted(success: Boolean) {}

        override fun onCapturerStopped() {}

        override fun onFrameCaptured(frame: RtcFrame) {
            // Each processor gets the previous output. A null result, a logged failure, or the
            // same frame returned leaves the current frame in place. The chain releases every
            // frame it made itself but never the captured one. For example, if A and B both return
            // new frames, A's is released when B's replaces it, and B's is released after the sink
            // takes it.
            var current = frame
            for (p in processors) {
                val next = runCatching { process(p, current) }
                    .onFailure { Logger.logW("VideoProcessor failed: ${it.message}") }
                    .getOrNull()
                if (next == null || next === current) continue
                if (current !== frame) current.release()
                current = next
            }
            sink?.onFrame(current)
            if (current !== frame) current.release()
        }
    }

    private fun process(p: VideoProcessor, frame: RtcFrame): RtcFrame? {
        // Texture processors get texture frames as they are; any other frame is converted to I420
        // and wrapped in this package's `VideoFrame`.
        if (p is TextureVideoProcessor && frame.buffer is RtcFrame.TextureBuffer) {
            return p.onTextureFrameCaptured(frame)
        }
        val i420 = frame.buffer.toI420()
        val out = p.onFrameCaptured(VideoFrame(i420)).buffer
        // If the processor returns the same I420 buffer, that buffer carries on in the new frame,
        // so only a buffer that was replaced is released here.
        if (out !== i420) i420.release()
        return RtcFrame(out, frame.rotation, frame.timestampNs)
    }

    /** Makes the webrtc source and texture helper; false when WebRTC isn't set up. */
    protected fun initialize(): Boolean {
        if (!WebRTCManager.isSetup()) return false
        // Any earlier source and helper are disposed before new ones are made, so calling
        // `initialize` again replaces them.
        source?.dispose()
        textureHelper?.dispose()
        textureHelper = WebRTCManager.createSurfaceTextureHelper()
        source = WebRTCManager.createVideoSource().apply { setVideoProcessor(chain) }
        return true
    }

    open fun createStream(): LocalVideoStream {
        val s = source ?: throw IllegalStateException("VideoSource is not initialized")
        // Throws until `initialize` has succeeded.
        return Factory.createLocalVideoStream(this, WebRTCManager.createVideoTrack(s))
    }

    fun addVideoProcessor(processor: VideoProcessor) {
        processors.add(processor)
    }

    fun removeVideoProcessor(processor: VideoProcessor) {
        processors.remove(processor)
    }
}
