/*
 * Counts frames delivered to its sink so a caller can poll how many arrived; take returns the
 * count since the previous take and resets it in one atomic step.
 */
package jp.co.zalravia.inshare.skywaymeeting

import com.garrebex.skyway.core.content.sink.Renderer
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** VideoSink に届いたフレームを数えるだけの renderer。 */
internal class FrameCounter : Renderer {
  private val frames = AtomicInteger(0)
  private val counting = object : VideoSink {
    override fun onFrame(frame: VideoFrame) {
      frames.incrementAndGet()
    }
  }

  override val sink: VideoSink get() = counting

  override var isSetup: Boolean = true

  fun take(): Int = frames.getAndSet(0)

  override fun dispose() {}
}
