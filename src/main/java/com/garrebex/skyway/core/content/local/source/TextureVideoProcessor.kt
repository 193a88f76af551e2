package com.garrebex.skyway.core.content.local.source

import org.webrtc.VideoFrame

/** A [VideoProcessor] that takes the captured texture frames themselves. */
interface TextureVideoProcessor : VideoProcessor {
    /** The processed frame, or null to leave the frame as it was. */
    fun onTextureFrameCaptured(videoFrame: VideoFrame): VideoFrame?
}
