/*
 * Grabs one frame from a local video stream, turns its planar YUV data into a bitmap, rotates it
 * upright, and can overlay a downloaded board image with a measurement label. The result is
 * returned as base64 JPEG along with its width and height. take attaches a temporary renderer,
 * waits for the first frame, then detaches and disposes the renderer. It then computes the
 * rotation and does the bitmap work on the IO dispatcher, in that order.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.util.Base64
import android.view.Surface
import android.view.WindowManager
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.content.sink.CustomRenderer
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** 撮影: 現カメラの1フレーム(回転補正済・ボード合成可)をJPEG(base64)で返す。 */
object PhotoCapture {

    /**
     * Holds copies of the three planes with their row strides, so the data stays usable after the
     * renderer is disposed.
     */
    private class Frame(
        val w: Int, val h: Int,
        val y: ByteArray, val u: ByteArray, val v: ByteArray,
        val sy: Int, val su: Int, val sv: Int,
    )

    /**
     * The returned width and height are measured after rotation. If no frame arrives within 4000
     * ms, withTimeout throws and the caller gets no photo.
     */
    suspend fun take(context: Context, stream: LocalVideoStream, opts: Map<String, Any?>): Map<String, Any?> {
        val renderer = CustomRenderer()
        val frame = try {
            withTimeout(4000) {
                suspendCancellableCoroutine<Frame> { cont ->
                    renderer.setOnFrameHandler { f ->
                        if (cont.isActive) {
                            // The isActive guard lets only the first frame resume the
                            // continuation; frames that arrive before removal are dropped, because
                            // resuming twice would throw.
                            cont.resume(
                                Frame(
                                    f.width, f.height,
                                    toBytes(f.dataY), toBytes(f.dataU), toBytes(f.dataV),
                                    f.strideY, f.strideU, f.strideV,
                                )
                            )
                        }
                    }
                    stream.addRenderer(renderer)
                }
            }
        } finally {
            // Runs after success, timeout or cancellation, so the renderer is always detached;
            // runCatching stops a cleanup failure from replacing the real result or error.
            runCatching { stream.removeRenderer(renderer) }
            runCatching { renderer.dispose() }
        }
        val rot = frameRotation(context)
        return withContext(Dispatchers.IO) {
            var bmp = toBitmap(frame)
            if (rot != 0) {
                val m = Matrix().apply { postRotate(rot.toFloat()) }
                // For 90 or 270 degrees, width and height swap, so a 640x480 frame becomes
                // 480x640.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            }
            // Canvas in drawBoard needs a mutable bitmap, which this copy provides.
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true)
            if (opts["visible"] == true) drawBoard(bmp, opts)
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            mapOf(
                "base64" to Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP),
                "width" to bmp.width,
                "height" to bmp.height,
            )
        }
    }

    private fun toBytes(src: ByteBuffer): ByteArray {
        // The duplicate has its own position, so rewinding and reading from index 0 to the limit
        // leaves the source buffer's position untouched.
        val b = src.duplicate()
        (b as java.nio.Buffer).rewind()
        val arr = ByteArray(b.remaining())
        b.get(arr)
        return arr
    }

    private fun frameRotation(context: Context): Int {
        val session = CameraExtras.session()
        // If the session has no readable field, this falls back to 90 degrees and
        // MeetingSession.isFrontCamera().
        val orientation = (session?.let {
            runCatching {
                it.javaClass.getDeclaredField("cameraOrientation").apply { isAccessible = true }.get(it) as Int
            }.getOrNull()
        }) ?: 90
        val front = (session?.let {
            runCatching {
                it.javaClass.getDeclaredField("isCameraFrontFacing").apply { isAccessible = true }.get(it) as Boolean
            }.getOrNull()
        }) ?: MeetingSession.isFrontCamera()
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val d = when (display) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
        // Example: sensor 90, back camera, display 90 gives (90 + 270) % 360 = 0; the same with
        // the front camera gives 180.
        return (orientation + if (front) d else 360 - d) % 360
    }

    /** I420フレーム(ストライド考慮)を回転前Bitmapへ。 */
    private fun toBitmap(f: Frame): Bitmap {
        val w = f.w; val h = f.h
        // NV21 is the full Y plane followed by interleaved V/U pairs at quarter resolution, so
        // 640x480 needs 460800 bytes.
        val nv21 = ByteArray(w * h * 3 / 2)
        // Copies only w bytes of each row, skipping the stride padding.
        for (i in 0 until h) System.arraycopy(f.y, i * f.sy, nv21, i * w, w)
        var pos = w * h
        // Rounds up so odd sizes still cover the last chroma column and row.
        val cw = (w + 1) / 2; val ch = (h + 1) / 2
        for (i in 0 until ch) for (j in 0 until cw) {
            if (pos + 1 >= nv21.size) break
            nv21[pos++] = f.v[i * f.sv + j]
            nv21[pos++] = f.u[i * f.su + j]
        }
        val out = ByteArrayOutputStream()
        // BitmapFactory cannot decode raw NV21, so the frame goes through YuvImage as a quality-95
        // JPEG first.
        YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(Rect(0, 0, w, h), 95, out)
        val jpg = out.toByteArray()
        return BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
    }

    @Suppress("UNCHECKED_CAST")
    private fun drawBoard(img: Bitmap, opts: Map<String, Any?>) {
        // Without a board URL, the photo is returned unchanged.
        val url = opts["boardUrl"] as? String ?: return
        val token = opts["token"] as? String
        val board = runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 5000; conn.readTimeout = 5000
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return
        val boardW = (opts["boardWidth"] as? Number)?.toFloat() ?: board.width.toFloat()
        val boardH = (opts["boardHeight"] as? Number)?.toFloat() ?: board.height.toFloat()
        val ratio = when (opts["size"]) { "s" -> 0.22f; "l" -> 0.4f; else -> 0.3f }
        val bw = img.width * ratio
        val bh = bw * boardH / boardW
        val pad = img.width * 0.02f
        val pos = (opts["position"] as? String) ?: "br"
        // Example: with a 1000 px wide photo, the default size and a 600x400 board, bw is 300, bh
        // is 200 and pad is 20. The default "br" position then puts the board at x = 680 and y =
        // height - 220.
        val x = if (pos.endsWith("l")) pad else img.width - pad - bw
        val y = if (pos.startsWith("t")) pad else img.height - pad - bh
        val canvas = Canvas(img)
        canvas.drawBitmap(board, null, RectF(x, y, x + bw, y + bh), Paint(Paint.FILTER_BITMAP_FLAG))

        // 計測結果をスロット内に描画
        val measured = (opts["measured"] as? String)?.takeIf { it.isNotBlank() } ?: return
        val slot = opts["slot"] as? Map<String, Any?> ?: return
        // Slot coordinates are in board units, given by boardWidth, and are scaled to photo pixels
        // the same way the board was.
        val scale = bw / boardW
        val sx = x + ((slot["x"] as? Number)?.toFloat() ?: 0f) * scale
        val sy = y + ((slot["y"] as? Number)?.toFloat() ?: 0f) * scale
        val sw = ((slot["w"] as? Number)?.toFloat() ?: 0f) * scale
        val sh = ((slot["h"] as? Number)?.toFloat() ?: 0f) * scale
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = sh * 0.6f
        }
        val text = "実測 $measured"
        val textPad = sh * 0.2f
        // Shrinks the text by 10 percent per step until it fits inside the padded slot width,
        // stopping once the size reaches 6 px.
        while (paint.measureText(text) > sw - textPad * 2 && paint.textSize > 6f) paint.textSize *= 0.9f
        // ascent is negative, so subtracting half of (ascent + descent) centers the text
        // vertically in the slot.
        canvas.drawText(text, sx + textPad, sy + sh / 2 - (paint.ascent() + paint.descent()) / 2, paint)
    }
}
