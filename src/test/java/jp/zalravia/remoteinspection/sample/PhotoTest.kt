/*
 * Checks takePhoto from the JS side. The result holds a base64 JPEG of the current camera frame
 * turned upright for each sensor. It can also carry a board image, fetched over HTTP with a bearer
 * token and drawn with the measured value. A local HTTP server on a free loopback port serves the
 * board.
 */
package jp.zalravia.remoteinspection.sample

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

class PhotoTest : AppTest() {
    /**
     * Decodes the base64 JPEG in the takePhoto result back into a bitmap for pixel checks.
     */
    private fun photo(options: Map<String, Any?>): Bitmap {
        val r = h.call("takePhoto", options).result as Map<*, *>
        val jpeg = Base64.decode(r["base64"] as String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    /**
     * Loose thresholds, so JPEG noise doesn't flip a red or not-red verdict.
     */
    private fun Bitmap.red(x: Int, y: Int) = Color.red(getPixel(x, y)) > 150 && Color.blue(getPixel(x, y)) < 100

    @Test
    fun aPhotoIsTheCurrentFrameTurnedUpright() {
        // Before joining there is no frame, so takePhoto fails with its own method name as the
        // code.
        assertEquals("takePhoto", h.call("takePhoto", emptyMap<String, Any>()).code)
        join()
        h.advance(100)
        // The front sensor turns 270 degrees: the frame's red top-left quadrant ends bottom-left.
        val front = photo(emptyMap())
        // Portrait 720 x 1280, so the probe points are quadrant centres: x 180 or 540, y 320 or
        // 960.
        assertEquals(720 to 1280, front.width to front.height)
        assertTrue(front.red(180, 960) && !front.red(180, 320) && !front.red(540, 960))
        h.call("switchCamera")
        h.advance(300)
        // The back sensor turns 90 degrees: it ends top-right.
        val back = photo(emptyMap())
        // Red at the top-right centre, and not at the top-left or bottom-right.
        assertTrue(back.red(540, 320) && !back.red(180, 320) && !back.red(540, 960))
    }

    @Test
    fun theBoardIsDrawnWithTheMeasurement() {
        // The board is a plain green 200 x 100 PNG, so where it was drawn can be found by colour.
        val board = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val png = ByteArrayOutputStream().also { board.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        var auth: String? = null
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/board.png") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            join()
            h.advance(100)
            val img = photo(mapOf(
                "visible" to true, "boardUrl" to "http://127.0.0.1:${server.address.port}/board.png", "token" to "t1",
                "size" to "l", "position" to "tl", "measured" to "12.5",
                "slot" to mapOf("x" to 20, "y" to 20, "w" to 160, "h" to 60),
            ))
            assertEquals("Bearer t1", auth)
            // Large is 0.4 of the width (288 x 144) at a 2% margin from the top left.
            fun green(x: Int, y: Int) = img.getPixel(x, y).let { Color.green(it) > 200 && Color.red(it) < 80 }
            // A margin of 14.4 px (2% of 720) puts the board at about 14 to 302 across and 14 to
            // 158 down. (20,20) and (295,150) lie inside, (310,150) lies to its right and (20,165)
            // below it.
            assertTrue(green(20, 20) && green(295, 150) && !green(310, 150) && !green(20, 165))
            // The text is white inside the slot (board units scaled by 1.44).
            val slot = (44 until 272).flatMap { x -> (44 until 128).map { y -> img.getPixel(x, y) } }
            assertTrue(slot.count { Color.red(it) > 200 && Color.blue(it) > 200 } > 100)
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the port bound.
            server.stop(0)
        }
    }
}
