package com.garrebex.skyway.core.content.local.source

import org.webrtc.VideoFrame

/** A frame as [VideoProcessor]s see it: an I420 picture. */
class VideoFrame(val buffer: VideoFrame.I420Buffer)
