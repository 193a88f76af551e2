package com.garrebex.skyway.core.content.remote

import com.garrebex.skyway.core.content.Stream
import com.garrebex.skyway.core.content.VideoStream
import com.garrebex.skyway.core.content.sink.Renderer
import org.webrtc.VideoSink

/** A subscribed video: the native side hands its frames to each renderer's sink. */
class RemoteVideoStream internal constructor(dto: Dto) : Stream(dto), VideoStream {
    override val contentType: ContentType
        get() = ContentType.VIDEO
    override val side: Side
        get() = Side.REMOTE

    private val sinks = mutableMapOf<Renderer, VideoSink>()

    /** A renderer that is not set up yet (no sink) is skipped. */
    @Synchronized
    override fun addRenderer(renderer: Renderer) {
        val sink = renderer.sink ?: return
        if (sinks.containsKey(renderer)) return
        sinks[renderer] = sink
        nativeAddSink(nativePointer, sink)
    }

    @Synchronized
    override fun removeRenderer(renderer: Renderer) {
        sinks.remove(renderer)?.let { nativeRemoveSink(nativePointer, it) }
    }

    @Synchronized
    override fun removeAllRenderer() {
        sinks.keys.toList().forEach(::removeRenderer)
    }

    private external fun nativeAddSink(ptr: Long, sink: VideoSink)

    private external fun nativeRemoveSink(ptr: Long, sink: VideoSink)
}
