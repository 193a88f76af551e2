/*
 * Shows one SkyWay video stream inside an Expo view, with at most one stream attached to a single
 * renderer at a time. Attaching to a window registers the view with MeetingSession and calls
 * refresh. Refresh sets the renderer up once, applies z-order, sink layout, scaling and mirroring,
 * and then swaps streams when the looked-up stream differs from the attached one. Detaching from
 * the window unregisters the view and detaches the stream. Destroy also disposes the renderer and
 * clears setupDone, so a later refresh sets it up again.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.garrebex.skyway.core.content.VideoStream
import com.garrebex.skyway.core.content.sink.SurfaceViewRenderer

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * SkyWay の映像ストリームを SurfaceViewRenderer で表示するビュー。
 * memberId/screen に対応するストリームを MeetingSession から取得し、変化時はレンダラーを付け替える。
 * ストリームが付いていない間はレンダラーを GONE にして前の映像を見せない。
 */
class SkywayVideoView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  // 最後に適用した setZOrderMediaOverlay の値。同じ値の再適用を避けるために保持する。
  private var appliedOverlay: Boolean? = null

  /**
   * Guards register and unregister so that repeated attach and detach cycles call each of them
   * only once per cycle.
   */
  private var registered = false
  /**
   * The stream that currently holds the renderer. It is null exactly when the renderer is hidden,
   * and refresh compares it by identity.
   */
  private var attached: VideoStream? = null
  /**
   * True from the first ensureSetup until destroy. Dispose runs only while it is true.
   */
  private var setupDone = false

  // JS から明示されたオーバーレイ指定。null なら memberId == "local" のとき手前に描く。
  private var overlay: Boolean? = null

  private val renderer = SurfaceViewRenderer(context)

  var memberId: String = ""

  var screen: Boolean = false

  var fit: String = "cover"

  var mirror: Boolean = true

  init {
    setBackgroundColor(Color.TRANSPARENT)
    setClipChildren(true)
    renderer.visibility = GONE
    addView(renderer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
  }

  fun getOverlayFlag(): Boolean? = overlay

  fun setOverlay(value: Boolean?) {
    overlay = value
  }

  /**
   * Super is not called. The renderer always gets the full view size, and only the sink inside it
   * follows the fit params.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    layoutRenderer()
  }

  /**
   * レイアウト要求の後、次のメインスレッドのパスでレンダラーの測定と配置をやり直す。
   */
  override fun requestLayout() {
    super.requestLayout()
    // The posted pass runs on a later main-thread turn, so it uses the width and height the view
    // has by then.
    post { layoutRenderer() }
  }

  private fun layoutRenderer() {
    val w = width
    val h = height
    // With a zero size, such as before the first layout, the renderer keeps its previous bounds
    // until a later pass.
    if (w > 0 && h > 0) {
      // ビューの実寸で exact 測定してから配置する
      renderer.measure(
        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
      )
      renderer.layout(0, 0, w, h)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (!registered) {
      MeetingSession.register(this)
      registered = true
    }
    refresh()
  }

  override fun onDetachedFromWindow() {
    if (registered) {
      MeetingSession.unregister(this)
      registered = false
    }
    // Unregistering first stops MeetingSession from reaching this view while the stream is being
    // removed.
    detach()
    super.onDetachedFromWindow()
  }

  // 対象(memberId/fit/screen)の変化後や、MeetingSession 側でストリームが揃ったときに呼ばれる。
  fun refresh() {
    val isLocal = memberId == "local"
    // Runs before the sink is touched. The sink can still be null, and then its params are
    // skipped.
    ensureSetup(isLocal)

    // contain は中央寄せの wrap_content、それ以外は親いっぱいに sink を配置する
    val sink = renderer.sink
    val params = if (fit == "contain") {
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER,
      )
    } else {
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }
    if (sink != null) {
      val current = sink.layoutParams as? FrameLayout.LayoutParams
      // The two variants differ in width, so width and gravity are enough to tell them apart.
      // Reassigning only on a change avoids extra layout requests.
      if (current == null || current.width != params.width || current.gravity != params.gravity) {
        sink.layoutParams = params
      }
    }
    renderer.setScalingType(
      if (fit == "contain") {
        SurfaceViewRenderer.ScalingType.SCALE_ASPECT_FIT
      } else {
        SurfaceViewRenderer.ScalingType.SCALE_ASPECT_FILL
      },
    )
    // ローカルかつ mirror かつ前面カメラのときだけ左右反転
    renderer.mirror = isLocal && mirror && MeetingSession.isFrontCamera()

    // An empty memberId or a detached view gives null, which detaches and hides any current
    // stream.
    val target = if (memberId.isNotEmpty() && isAttachedToWindow) {
      // A result that is not a VideoStream becomes null and is treated as no stream.
      MeetingSession.videoStream(memberId, screen) as? VideoStream
    } else {
      null
    }

    // The same stream as before does nothing. A different one is removed first, and only then is
    // the new one added.
    if (target !== attached) {
      detach()
      if (target != null) {
        target.addRenderer(renderer)
        attached = target
        renderer.visibility = VISIBLE
        // Lays out at once so the newly visible renderer has its size without waiting for the next
        // layout pass.
        layoutRenderer()
      }
    }
  }

  private fun ensureSetup(isLocal: Boolean) {
    if (!setupDone) {
      renderer.setup(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      setupDone = true
    }

    // 明示指定がなければローカル映像を手前に描く。値が変わったときだけ適用する。
    val targetOverlay = overlay ?: isLocal
    if (appliedOverlay != targetOverlay) {
      renderer.setZOrderMediaOverlay(targetOverlay)
      appliedOverlay = targetOverlay
    }
  }

  private fun detach() {
    // With no stream attached the renderer is already GONE, so nothing needs doing.
    val current = attached ?: return
    // Cleared before removal, so the state stays consistent even when removeRenderer throws.
    attached = null
    // 解放済みの状態でも例外で処理が止まらないよう飲み込む
    runCatching { current.removeRenderer(renderer) }
    runCatching { renderer.clearImage() }
    renderer.visibility = GONE
  }

  fun destroy() {
    detach()
    if (setupDone) {
      // Dispose is skipped if setup never ran. setupDone is reset so the next refresh calls setup
      // again.
      runCatching { renderer.dispose() }
    }
    setupDone = false
  }
}
