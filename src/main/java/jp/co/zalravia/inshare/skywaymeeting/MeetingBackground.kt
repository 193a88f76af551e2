package jp.co.zalravia.inshare.skywaymeeting

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.content.local.source.CameraSource
import com.garrebex.skyway.videoprocessors.BlurProcessingConfig
import com.garrebex.skyway.videoprocessors.BlurProcessor
import com.garrebex.skyway.videoprocessors.VirtualBackgroundProcessingConfig
import com.garrebex.skyway.videoprocessors.VirtualBackgroundProcessor
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/// Camera background effect (blur or a preset image) using the SkyWay video
/// processors. A periodic check reports a sustained low frame rate or thermal
/// throttling through onSlow.
object MeetingBackground {
    /// Defaults to "none". "image" accepts preset ids only.
    var kind: String = "none"   // "none" | "blur" | "image"
        private set
    var option: String = ""     // blur: weak|strong, image: preset id
        private set

    /// Called on the main thread when sustained slowness is detected, with the
    /// measured fps and whether the device is thermally throttled.
    var onSlow: ((fps: Int, thermal: Boolean) -> Unit)? = null

    /// Preset ids; the images are drawn in code below.
    val presets = listOf("office", "wood", "gradient", "plain")

    // --- application ---------------------------------------------------

    private val blurStrength = mapOf("weak" to 30, "strong" to 80)
    private var blur: BlurProcessor? = null
    private var virtual: VirtualBackgroundProcessor? = null
    private var attached = false
    private val main = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var watched: LocalVideoStream? = null

    fun choose(context: Context, kind: String, option: String?): Map<String, Any?> {
        load(context)
        // Anything unrecognized resets to "none" instead of being persisted.
        val safeOption = option ?: ""
        val allowed = when {
            // A null option becomes "", which matches neither map, so the choice resets to "none".
            kind == "blur" && blurStrength.containsKey(safeOption) -> true
            kind == "image" && presets.contains(safeOption) -> true
            else -> false
        }
        if (allowed) {
            // Unsupported devices keep the current state.
            if (unsupportedReason(context) != null) {
                return state(context)
            }
            this.kind = kind
            this.option = safeOption
        } else {
            this.kind = "none"
            this.option = ""
        }
        // A reset to "none" is persisted too, overwriting any previous choice.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_KIND, this.kind)
            .putString(KEY_OPTION, this.option)
            .apply()
        // A new choice starts a fresh slowness streak, so slowness can be reported again.
        slowTimes = 0
        // Re-apply only while the meeting screen is attached.
        if (attached) apply()
        return state(context)
    }

    // --- watch ---------------------------------------------------------

    /// Returns "device" on low-RAM devices, under 2.8 GB of total memory or
    /// with fewer than 4 cores; null when the effect is supported.
    fun unsupportedReason(context: Context): String? {
        // Without an ActivityManager the device is treated as supported.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // totalMem is in bytes. For example, 2 GiB = 2147483648 bytes gives 2.0 and is
        // unsupported, while 4 GiB gives 4.0.
        val totalGb = mi.totalMem.toDouble() / (1024L * 1024 * 1024)
        val heavy = am.isLowRamDevice || totalGb < 2.8 ||
            Runtime.getRuntime().availableProcessors() < 4
        return if (heavy) "device" else null
    }

    /// Loads the persisted choice once; invalid or unsupported values fall
    /// back to "none".
    private fun load(context: Context) {
        // Runs once for this object, so appContext comes from the first caller's context.
        if (loaded) return
        loaded = true
        appContext = context.applicationContext
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = p.getString(KEY_KIND, "none") ?: "none"
        val o = p.getString(KEY_OPTION, "") ?: ""
        val ok = (k == "blur" && blurStrength.containsKey(o)) ||
            (k == "image" && presets.contains(o))
        if (ok) { kind = k; option = o }
        // Only the in-memory choice drops to "none". The persisted values are left as they are.
        if (unsupportedReason(context) != null) { kind = "none"; option = "" }
    }
    private var loaded = false

    /// The current choice plus the reason it is unsupported, if any.
    fun state(context: Context): Map<String, Any?> {
        load(context)
        return mapOf(
            "kind" to kind,
            "option" to option,
            "unsupported" to unsupportedReason(context),
        )
    }

    /// Counts frames of the local stream for the slowness check, moving the
    /// counter off any previously watched stream.
    fun watchLocal(stream: LocalVideoStream) {
        // Re-watching the same stream would otherwise add the counter a second time.
        if (watched === stream) return
        // A failure removing the counter from the old stream does not stop the move to the new
        // one.
        watched?.let { runCatching { it.removeRenderer(counter) } }
        stream.addRenderer(counter)
        watched = stream
    }

    /// Applies the current choice to the camera and starts the periodic check.
    fun attach(context: Context) {
        load(context)
        if (attached) return
        attached = true
        apply()
        // Clears any pending tick so only one check loop runs.
        main.removeCallbacks(tick)
        // The first check waits a whole INTERVAL_MS, so its frame count covers a full interval.
        main.postDelayed(tick, INTERVAL_MS)
    }

    fun detach() {
        if (!attached) return
        attached = false
        main.removeCallbacks(tick)
        watched?.let { runCatching { it.removeRenderer(counter) } }
        watched = null
        // Processors are removed from the camera before disposal. The next attach builds new ones
        // with the current input size.
        blur?.let {
            CameraSource.removeVideoProcessor(it)
            runCatching { it.dispose() }
        }
        virtual?.let {
            CameraSource.removeVideoProcessor(it)
            runCatching { it.dispose() }
        }
        blur = null; virtual = null
        slowTimes = 0
        counter.take()   // reset the frame count
    }

    // --- internals -----------------------------------------------------

    /// Processor input size by device class: 192 for low-RAM or up to 4 cores,
    /// 256 for up to 6 cores, otherwise 320.
    private fun inputSize(ctx: Context): Int {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val cores = Runtime.getRuntime().availableProcessors()
        return when {
            // Effects are only chosen when unsupportedReason is null (at least 4 cores, not
            // low-RAM), so in practice 192 applies to 4-core devices.
            am?.isLowRamDevice == true || cores <= 4 -> 192
            cores <= 6 -> 256
            else -> 320
        }
    }

    private val counter = FrameCounter()

    private fun apply() {
        val ctx = appContext ?: return
        if (kind == "blur") {
            // Each processor is created and registered with CameraSource on first use. It is then
            // kept and toggled with isActive until detach removes and disposes it.
            val b = blur ?: BlurProcessor(
                BlurProcessingConfig(
                    blurStrength = blurStrength[option] ?: 60,
                    mediaPipeSyncInputSize = inputSize(ctx),
                ), ctx
            ).also { CameraSource.addVideoProcessor(it); blur = it }
            // A reused processor keeps its previous strength, so the current option is set again
            // on every apply.
            b.blurStrength = blurStrength[option] ?: 60
            b.isActive = true
            // Only one processor is active at a time.
            virtual?.isActive = false
        } else if (kind == "image") {
            val v = virtual ?: VirtualBackgroundProcessor(
                VirtualBackgroundProcessingConfig(
                    backgroundImage = presetImage(option),
                    mediaPipeSyncInputSize = inputSize(ctx),
                ), ctx
            ).also { CameraSource.addVideoProcessor(it); virtual = it }
            // A reused processor keeps its previous image, so the preset is set again on every
            // apply.
            v.backgroundImage = presetImage(option)
            v.isActive = true
            blur?.isActive = false
        } else {
            blur?.isActive = false
            virtual?.isActive = false
        }
    }

    // --- overload check ------------------------------------------------

    private var slowTimes = 0
    private val tick = object : Runnable {
        override fun run() {
            check()
            // reschedule while attached
            if (attached) main.postDelayed(this, INTERVAL_MS)
        }
    }

    /// While an effect is active and the camera is on, two consecutive checks
    /// under 12 fps or with thermal throttling are reported through onSlow.
    private fun check() {
        // Frames counted since the previous take, spread over the 4 s interval. For example, 42
        // frames give 42 / 4.0 = 10.5, which rounds to 11 fps and counts as low.
        val fps = (counter.take() / (INTERVAL_MS / 1000.0)).roundToInt()
        // Outside an active effect with the camera on, the streak is reset.
        val cameraOn = attached && kind != "none" && isCameraOn?.invoke() == true
        val low = fps < 12
        // Thermal status is read only while an effect runs with the camera on.
        val hot = if (!cameraOn) false else isHot()
        if (!cameraOn || (!low && !hot)) {
            slowTimes = 0
            return
        }
        // The count keeps growing past 2 during a streak. Only a passing check, choose or detach
        // resets it.
        slowTimes += 1
        // Report once, on the second slow check in a row.
        if (slowTimes == 2) onSlow?.invoke(fps, hot)
    }

    /// Supplied by the caller; tells whether the local camera is on.
    var isCameraOn: (() -> Boolean)? = null

    private fun isHot(): Boolean {
        // currentThermalStatus exists from API 29. Older devices never report thermal throttling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val pm = appContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return false
        return pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
    }

    // --- presets -------------------------------------------------------

    private val images = mutableMapOf<String, Bitmap>()
    /// Draws a 1280x720 preset once and caches it.
    private fun presetImage(id: String): Bitmap = images.getOrPut(id) {
        // Each cached bitmap is 1280 × 720 × 4 = 3,686,400 bytes and the cache is never cleared,
        // so the four presets can hold about 14.7 MB. An unknown id is drawn plain and cached
        // under its own id.
        val b = Bitmap.createBitmap(W.toInt(), H.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        when (id) {
            "office" -> drawOffice(c)
            "wood" -> drawWood(c)
            "gradient" -> drawGradient(c)
            else -> drawPlain(c)
        }
        b
    }

    // ===== tiny raster helpers (virtual space = 1280x720, 16:9) =====

    private fun rgb(r: Float, g: Float, b: Float, a: Float = 1f): Int =
        Color.argb(
            (a * 255).roundToInt().coerceIn(0, 255),
            r.roundToInt().coerceIn(0, 255),
            g.roundToInt().coerceIn(0, 255),
            b.roundToInt().coerceIn(0, 255),
        )

    /**
     * Splits 0xRRGGBB into channels. For example, 0x5B6B7C gives 91, 107 and 124, and an alpha of
     * 0.75 becomes 191 in rgb.
     */
    private fun hex(v: Int, a: Float = 1f): Int =
        rgb(((v shr 16) and 0xFF).toFloat(), ((v shr 8) and 0xFF).toFloat(),
            (v and 0xFF).toFloat(), a)

    private fun fill(color: Int): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            this.color = color
        }

    private fun linear(
        c: Canvas,
        colors: IntArray,
        x0: Float, y0: Float, x1: Float, y1: Float,
        rect: RectF = RectF(0f, 0f, W, H),
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP)
        c.drawRect(rect, p)
    }

    /// Radial gradient from inside to outside over the whole canvas; when
    /// inner > 0 it stays transparent within the inner radius.
    private fun radial(
        c: Canvas,
        inside: Int, outside: Int,
        cx: Float, cy: Float, r: Float,
        inner: Float = 0f,
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Transparent up to just before the inner radius, then a hard edge.
        val a = (inner / r).coerceIn(0f, 0.999f)
        // Color 0 is fully transparent. Beyond r, CLAMP paints the outside color over the rest of
        // the canvas.
        p.shader = if (a > 0f) {
            RadialGradient(cx, cy, r, intArrayOf(0, 0, inside, outside),
                floatArrayOf(0f, a - 0.0005f, a, 1f),
                Shader.TileMode.CLAMP)
        } else {
            RadialGradient(cx, cy, r, intArrayOf(inside, outside), null,
                Shader.TileMode.CLAMP)
        }
        c.drawRect(0f, 0f, W, H, p)
    }

    /// Deterministic linear congruential generator so the presets look the
    /// same every time; returns values in [0, 1).
    private class Rand(seed: Int) {
        private var s = seed
        fun next(): Float {
            // Int multiplication and addition wrap modulo 2^32, which serves as the generator's
            // modulus.
            s = s * 1664525 + 1013904223
            // Masking reads the 32 bits as unsigned before dividing by 2^32.
            return ((s.toLong() and 0xFFFFFFFFL) / 4294967296.0).toFloat()
        }
    }

    /// Office: a window with a skyline, a bookshelf, a desk and a plant.
    private fun drawOffice(c: Canvas) {
        linear(
            c, intArrayOf(hex(0xEEF1F4), hex(0xD9DEE4)),
            0f, 0f, 0f, H,
        )
        val win = RectF(70f, 80f, 540f, 520f)
        linear(
            c, intArrayOf(hex(0x9CCBF0), hex(0xDCEFFF)),
            0f, win.top, 0f, win.bottom, win,
        )
        // Every shape depends on the order of rng.next() calls. Adding or removing one call shifts
        // every later building, book and leaf.
        val rng = Rand(7)
        var bx = 80f
        while (bx < 530f) {
            val h = 80 + rng.next() * 200
            val g = 120 + rng.next() * 40
            val col = rgb(g, 140 + rng.next() * 30, 165 + rng.next() * 30, 0.75f)
            val w = 24 + rng.next() * 26
            c.drawRect(RectF(bx, win.bottom - h, bx + w, win.bottom), fill(col))
            bx += 34 + rng.next() * 30
        }
        val stroke = fill(hex(0xF8F9FA))
        // window frame and mullion
        c.drawRect(RectF(win.left - 10, win.top - 10, win.right + 10, win.top + 4), stroke)
        c.drawRect(RectF(win.left - 10, win.bottom - 4, win.right + 10, win.bottom + 10), stroke)
        c.drawRect(RectF(win.left - 10, win.top - 10, win.left + 4, win.bottom + 10), stroke)
        c.drawRect(RectF(win.right - 4, win.top - 10, win.right + 10, win.bottom + 10), stroke)
        c.drawRect(RectF(298f, win.top - 10, 310f, win.bottom + 10), stroke)
        // Bookshelf on the right
        val slat = fill(hex(0xB08A64))
        for (y in listOf(190f, 330f, 470f)) {
            c.drawRect(RectF(820f, y, 1200f, y + 14), slat)
        }
        // The uprights span 90 to 490, enclosing the lowest slat at 470–484.
        c.drawRect(RectF(820f, 90f, 834f, 490f), slat)
        c.drawRect(RectF(1186f, 90f, 1200f, 490f), slat)
        // books on each shelf
        for (y in listOf(190f, 330f, 470f)) {
            var sx = 845f
            while (sx < 1170f) {
                val sw = 14 + rng.next() * 16
                val sh = 70 + rng.next() * 45
                // leave occasional gaps between books
                if (rng.next() < 0.12f) { sx += sw + 10; continue }
                // The modulo keeps the index within 0..5.
                val col = hex(listOf(0x8E1B35, 0x2F5D8A, 0x3E7D5A, 0xC8A24A,
                    0x6C757D, 0xA35D3D)[(rng.next() * 6).toInt() % 6])
                c.drawRect(RectF(sx, y - sh, sx + sw, y), fill(col))
                sx += sw + 3
            }
        }
        // Desk
        c.drawRect(RectF(0f, 610f, W, H), fill(hex(0xC9B79C)))
        // Plant pot on the desk
        c.drawRect(RectF(640f, 520f, 730f, 620f), fill(hex(0x7A5C43)))
        for (i in 0 until 26) {  // leaves above the pot
            val col = hex(if (i % 2 == 1) 0x4F8A4B else 0x3D7339)
            val leafX = 685 + (rng.next() - 0.5f) * 140
            val leafY = 470 - (rng.next() * 170)
            val ang = rng.next() * PI.toFloat()
            c.save()
            c.translate(leafX, leafY)
            // Leaves are rotated by 0 to 180 degrees.
            c.rotate(Math.toDegrees(ang.toDouble()).toFloat())
            c.drawOval(RectF(-26f, -12f, 26f, 12f), fill(col))
            c.restore()
        }
    }

    /// Vertical wood planks with grain lines, knots and a soft glow.
    private fun drawWood(c: Canvas) {
        val rng = Rand(42)
        var x = 0f
        while (x < W) {
            val bw = 110f
            val g = 150 + rng.next() * 35
            c.drawRect(RectF(x, 0f, x + bw, H),
                fill(rgb(g, g * 0.68f, g * 0.42f)))
            for (i in 0 until 22) {   // grain lines
                val lx = x + rng.next() * bw
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    color = rgb(70f, 40f, 15f, 0.08f + rng.next() * 0.14f)
                    strokeWidth = 1 + rng.next() * 2.5f
                }
                val wave = 80 + rng.next() * 60
                val amp = 3 + rng.next() * 5
                val path = Path()
                path.moveTo(lx, 0f)
                var y = 60f
                while (y <= H) {
                    // Adding i shifts the wave phase so the lines on one plank do not run in
                    // parallel.
                    path.lineTo(lx + sin(y / wave + i) * amp, y)
                    y += 60f
                }
                c.drawPath(path, p)
            }
            // sparse knots
            if (rng.next() < 0.6f) {
                val kx = x + 20 + rng.next() * (bw - 40)
                val ky = 60 + rng.next() * 600
                for (j in 0 until 5) {
                    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE
                        color = rgb(80f, 45f, 20f, 0.25f - j * 0.04f)
                        strokeWidth = 2f
                    }
                    val kr = 6 + j * 5f
                    val kh = 14 + j * 9f
                    c.drawOval(RectF(kx - kr, ky - kh, kx + kr, ky + kh), p)
                }
            }
            // plank joints
            c.drawRect(RectF(x, 0f, x + 3, H), fill(rgb(40f, 22f, 8f, 0.45f)))
            x += bw
        }
        // soft warm glow toward the center, darker edges
        radial(c, rgb(255f, 240f, 215f, 0.18f), rgb(0f, 0f, 0f, 0.25f),
            640f, 252f, 896f, 80f)
    }

    /// Soft colored blobs over a dark gradient.
    private fun drawGradient(c: Canvas) {
        linear(c, intArrayOf(hex(0x2B2D6E), hex(0x7B2A54)), 0f, 0f, W, H)
        // Destructuring works through Blob's componentN functions.
        for ((x, y, r, col) in listOf(
            Blob(250f, 200f, 420f, rgb(91f, 140f, 255f, 0.75f)),
            Blob(1000f, 160f, 380f, rgb(255f, 120f, 170f, 0.65f)),
            Blob(700f, 620f, 460f, rgb(255f, 190f, 110f, 0.55f)),
            Blob(120f, 640f, 300f, rgb(120f, 220f, 200f, 0.5f)),
        )) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // Masking off the alpha byte gives the same color fully transparent, so each blob
            // fades out by radius r.
            p.shader = RadialGradient(x, y, r, intArrayOf(col, col and 0xFFFFFF),
                null, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, W, H, p)
        }
    }

    private data class Blob(val x: Float, val y: Float, val r: Float, val col: Int)

    private fun drawPlain(c: Canvas) {
        c.drawRect(RectF(0f, 0f, W, H), fill(hex(0x5B6B7C)))
        // a soft lightening toward the middle so the plain color is not flat
        radial(c, rgb(255f, 255f, 255f, 0.12f), rgb(0f, 0f, 0f, 0.28f),
            640f, 360f, 832f, H * 0.3f)
    }

    private const val PREFS = "inshare.meet"
    private const val KEY_KIND = "background.kind"
    private const val KEY_OPTION = "background.option"
    private const val W = 1280f
    private const val H = 720f
    private const val INTERVAL_MS = 4000L
}
