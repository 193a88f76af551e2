/*
 * Wraps a webrtc `SurfaceViewRenderer` in a `FrameLayout`. Settings are held in fields so they can
 * be made before `setup`. `setup` creates the inner view, applies the settings and adds it as a
 * child, and `dispose` releases and removes it. The inner view is also the sink that video streams
 * attach, so a stream skips this renderer while it isn't set up.
 */
package com.garrebex.skyway.core.content.sink

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import org.webrtc.RendererCommon

/**
 * A view showing a stream on an org.webrtc.SurfaceViewRenderer, which [setup] adds as [sink].
 * Settings made before setup apply at setup.
 */
class SurfaceViewRenderer(context: Context) : FrameLayout(context), Renderer {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    override var sink: org.webrtc.SurfaceViewRenderer? = null
        private set

    override val isSetup: Boolean
        get() = sink != null

    private var scalingType = ScalingType.SCALE_ASPECT_BALANCED
    private var zOrderMediaOverlay = false

    var mirror: Boolean = false
        set(value) {
            field = value
            sink?.setMirror(value)
        }

    fun setup(layoutParams: ViewGroup.LayoutParams) {
        // A second `setup` keeps the existing view and ignores the new layout params.
        if (sink != null) return
        sink = org.webrtc.SurfaceViewRenderer(context).also {
            it.setZOrderMediaOverlay(zOrderMediaOverlay)
            // The enum names match those of `RendererCommon.ScalingType`, so `valueOf` maps each
            // one across.
            it.setScalingType(RendererCommon.ScalingType.valueOf(scalingType.name))
            it.setMirror(mirror)
            addView(it, layoutParams)
        }
    }

    fun setZOrderMediaOverlay(isMediaOverlay: Boolean) {
        zOrderMediaOverlay = isMediaOverlay
        sink?.setZOrderMediaOverlay(isMediaOverlay)
    }

    fun setScalingType(type: ScalingType) {
        scalingType = type
        sink?.setScalingType(RendererCommon.ScalingType.valueOf(type.name))
    }

    fun clearImage() {
        sink?.clearImage()
    }

    /** Releases and removes the sink; [setup] makes a new one. */
    override fun dispose() {
        val s = sink ?: return
        // `sink` is cleared before release, so `isSetup` turns false at once and later settings
        // only update the fields.
        sink = null
        s.release()
        removeView(s)
    }
}
