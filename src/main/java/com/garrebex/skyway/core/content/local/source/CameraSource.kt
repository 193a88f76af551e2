package com.garrebex.skyway.core.content.local.source

import android.content.Context
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.webrtc.WebRTCManager
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.PeerConnectionFactory

/** The device's cameras as a [VideoSource]. */
object CameraSource : VideoSource() {
    data class CapturingOptions(val width: Int, val height: Int, val frameRate: Int)

    /** The running capturer (read by name through reflection). */
    private var capturer: Camera2Capturer? = null

    /** The factory that made the current webrtc source. */
    private var madeBy: PeerConnectionFactory? = null

    fun getFrontCameras(context: Context): List<String> =
        Camera2Enumerator(context).run { deviceNames.filter { isFrontFacing(it) } }

    fun getBackCameras(context: Context): List<String> =
        Camera2Enumerator(context).run { deviceNames.filter { isBackFacing(it) } }

    /** Starts capturing from the camera [deviceName]; a running capture stops first. */
    fun startCapturing(context: Context, deviceName: String, options: CapturingOptions) {
        stopCapturing()
        ensureSource()
        capturer = Camera2Capturer(context, deviceName, null).apply {
            initialize(textureHelper, context.applicationContext, source!!.capturerObserver)
            startCapture(options.width, options.height, options.frameRate)
        }
    }

    fun stopCapturing() {
        capturer?.dispose()
        capturer = null
    }

    fun changeCamera(deviceName: String) {
        capturer?.switchCamera(null, deviceName)
    }

    override fun createStream(): LocalVideoStream {
        ensureSource()
        return super.createStream()
    }

    /** Makes the webrtc source again when WebRTC was set up anew since. */
    private fun ensureSource() {
        if (madeBy != null && madeBy === WebRTCManager.factory) return
        stopCapturing()
        check(initialize()) { "Please setup SkyWayContext first" }
        madeBy = WebRTCManager.factory
    }
}
