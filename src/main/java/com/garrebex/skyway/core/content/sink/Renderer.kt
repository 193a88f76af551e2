package com.garrebex.skyway.core.content.sink

import org.webrtc.VideoSink

/** Something that shows a video stream's frames: the stream hands them to its [sink]. */
interface Renderer {
    /** Null until the renderer is set up. */
    val sink: VideoSink?
    val isSetup: Boolean
    fun dispose()
}
