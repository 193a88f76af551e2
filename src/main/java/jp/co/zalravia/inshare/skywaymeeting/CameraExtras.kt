/*
 * Applies torch and zoom to the camera the SkyWay SDK already opened. It reads private fields
 * through reflection and replaces the capture session's repeating request. setTorch and setZoom
 * first store the wanted value in shared object state, then call apply. apply walks from
 * CameraSource.capturer to its current session, builds a fresh record-template request with both
 * the torch flag and the zoom, and submits it. On failure the caller restores the previous value.
 * Because every request carries both settings, changing one keeps the other, and reset only clears
 * the stored values without sending anything to the camera.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.Range
import android.view.Surface
import com.garrebex.skyway.core.content.local.source.CameraSource
import java.lang.reflect.Field
import kotlin.math.max
import kotlin.math.min

/**
 * SkyWay SDK が開けたカメラへリフレクションで触れ、トーチとズームを適用する。
 *
 * CameraSource.capturer(static) -> currentSession
 *   -> org.webrtc.Camera2Session の cameraDevice / surface / captureSession を使う。
 */
internal object CameraExtras {
  private const val TAG = "SkywayMeeting"
  /**
   * Torch and zoom live here because each apply rebuilds the whole request from them; applyZoom
   * may lower zoom to the camera's maximum.
   */
  private var torch: Boolean = false
  private var zoom: Float = 1f

  /** トーチとズームを既定値へ戻す。 */
  fun reset() {
    torch = false
    zoom = 1f
  }

  /**
   * Turning on requires a flash, turning off does not; on failure the old flag is kept, so a later
   * zoom change resends the torch state that actually took effect.
   */
  fun setTorch(on: Boolean): Boolean {
    val prev = torch
    torch = on
    val applied = apply(on)
    if (!applied) {
      torch = prev
    }
    return applied && torch == on
  }

  // 成功時はクランプ後の実適用値、適用できなければ -1。
  fun setZoom(ratio: Float): Float {
    val prev = zoom
    // Ratios below 1 become 1, e.g. 0.5 -> 1, and applyZoom may then cap it further.
    zoom = max(1f, ratio)
    // Passing false means zoom changes do not fail on cameras without a flash.
    if (!apply(false)) {
      zoom = prev
      return -1f
    }
    return zoom
  }

  /**
   * getDeclaredField sees only one class's own fields, so the loop climbs superclasses; null means
   * no class in the chain declares the name.
   */
  private fun findField(cls: Class<*>?, name: String): Field? {
    var c = cls
    while (c != null) {
      try {
        return c.getDeclaredField(name).apply { isAccessible = true }
      } catch (_: Throwable) {
        c = c.superclass
      }
    }
    return null
  }

  private fun Any.get(name: String): Any? = findField(this::class.java, name)?.get(this)

  internal fun session(): Any? {
    return try {
      // capturer is static, so it is read with a null receiver.
      val capturer = findField(CameraSource::class.java, "capturer")?.get(null) ?: return null
      capturer.get("currentSession")
    } catch (_: Throwable) {
      null
    }
  }

  // 現在のトーチ/ズーム設定を session の repeating request として適用する。
  private fun apply(needTorch: Boolean): Boolean {
    return try {
      val session = session() ?: return false
      // Camera2 構成のときだけ触る。
      if (session::class.java.name != "org.webrtc.Camera2Session") return false
      val device = session.get("cameraDevice") as? CameraDevice ?: return false
      val surface = session.get("surface") as? Surface ?: return false
      val captureSession = session.get("captureSession") as? CameraCaptureSession ?: return false
      val characteristics = session.get("cameraCharacteristics") as? CameraCharacteristics
      val handler = session.get("cameraThreadHandler") as? Handler
      if (needTorch && characteristics?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) return false
      val b = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
      // session の撮影フォーマットと同じ AE fps レンジを設定する。取得できなければ設定しない。
      runCatching {
        // A missing field makes !! or a cast throw inside runCatching, leaving the fps range
        // unset; e.g. min 15000, max 30000 with factor 1000 gives Range(15, 30).
        val format: Any = session.get("captureFormat")!!
        val framerate: Any = format.get("framerate")!!
        val unitFactor = (session.get("fpsUnitFactor") as? Int) ?: 1
        b.set(
          CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
          Range(framerate.get("min") as Int / unitFactor, framerate.get("max") as Int / unitFactor),
        )
      }
      b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
      b.set(CaptureRequest.CONTROL_AE_LOCK, false)
      // 対応していれば連続 AF にする。
      characteristics
        ?.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        ?.takeIf { it.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) }
        ?.let { b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) }
      b.set(
        CaptureRequest.FLASH_MODE,
        if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
      )
      applyZoom(b, characteristics)
      b.addTarget(surface)
      captureSession.setRepeatingRequest(b.build(), null, handler)
      true
    } catch (e: Exception) {
      // Reflection or camera errors are logged and reported as false so the setter rolls back.
      Log.w(TAG, "camera extras failed: ${e.message}")
      false
    }
  }

  // zoom を能力範囲内へクランプして適用し、クランプ後の値を zoom に残す。
  private fun applyZoom(b: CaptureRequest.Builder, ch: CameraCharacteristics?) {
    ch ?: return
    // On R and later, a zoom ratio range, when present, is used directly and the crop path is
    // skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { range ->
        zoom = min(zoom, range.upper)
        b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
        return
      }
    }
    val active = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
    // Without a max digital zoom value the cap is 1, so the crop covers the whole array.
    zoom = min(zoom, ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f)
    // E.g. a 4000x3000 array at (0,0) with zoom 2 gives w=2000, h=1500, left=1000, top=750: a
    // centred crop (1000,750)-(3000,2250).
    val w = (active.width() / zoom).toInt()
    val h = (active.height() / zoom).toInt()
    val left = active.left + (active.width() - w) / 2
    val top = active.top + (active.height() - h) / 2
    b.set(CaptureRequest.SCALER_CROP_REGION, Rect(left, top, left + w, top + h))
  }
}
