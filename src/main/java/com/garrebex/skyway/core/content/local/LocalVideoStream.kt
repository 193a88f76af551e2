package com.garrebex.skyway.core.content.local

import com.garrebex.skyway.core.content.VideoStream
import com.garrebex.skyway.core.content.local.source.VideoSource
import com.garrebex.skyway.core.content.sink.Renderer
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * A video stream of a local [VideoSource]: renderers get its frames through the track's sinks.
 */
class LocalVideoStream internal constructor(
    private val source: VideoSource,
    val track: VideoTrack,
    dto: Dto,
) : LocalStream(dto), VideoStream {
    override val contentType: ContentType
        get() = ContentType.VIDEO

    private val sinks = ConcurrentHashMap<Renderer, VideoSink>()

    /** A renderer without a sink (not set up) is skipped. */
    override fun addRenderer(renderer: Renderer) {
        val sink = renderer.sink ?: return
        sinks.put(renderer, sink)?.let { track.removeSink(it) }
        track.addSink(sink)
    }

    override fun removeRenderer(renderer: Renderer) {
        sinks.remove(renderer)?.let { track.removeSink(it) }
    }

    override fun removeAllRenderer() {
        for (renderer in sinks.keys) removeRenderer(renderer)
    }

    /** Releases the track, then the native stream. */
    override fun dispose() {
        removeAllRenderer()
        track.dispose()
        nativeDispose(nativePointer)
    }

    /** @suppress */
    private external fun nativeDispose(ptr: Long)
}
