/*
 * Checks the local mic and camera controls called from the JS side. Their effect is read on the
 * session and, through a second handle on the same room, on the published state. The mic and
 * camera toggles keep one publication and flip its state, and switchCamera swaps the side and the
 * mirror. Torch and zoom depend on the active camera and the API level.
 */
package jp.zalravia.remoteinspection.sample

import android.os.Build
import com.garrebex.skyway.core.content.Stream.ContentType
import com.garrebex.skyway.room.Room
import jp.co.zalravia.inshare.skywaymeeting.MeetingSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.util.ReflectionHelpers.setStaticField

class MicCameraTest : AppTest() {
    /** Another client's view of the room: the state of our forwarded publications of [type]. */
    private fun published(room: Room, type: ContentType) =
        room.publications.filter { it.contentType == type }.map { it.state.name }

    @Test
    fun micTurnsOffAndBackOnThroughItsPublication() {
        join()
        // Uses join's default room name, so this handle sees our publications.
        val room = runBlocking { Room.findOrCreate("room")!! }
        assertEquals(false, h.call("setMicEnabled", false).result)
        // Turning the mic off disables its publication instead of removing it, so there is still
        // one entry.
        assertEquals(listOf("DISABLED"), published(room, ContentType.AUDIO))
        assertEquals(true, h.call("setMicEnabled", true).result)
        assertEquals(listOf("ENABLED"), published(room, ContentType.AUDIO))
    }

    @Test
    fun cameraTurnsOffAndBackOnReusingItsPublication() {
        join()
        val room = runBlocking { Room.findOrCreate("room")!! }
        assertEquals(false, h.call("setCameraEnabled", false).result)
        // Turning the camera off drops the local stream, but its publication stays, disabled, and
        // is the one enabled again.
        assertNull(MeetingSession.getLocalCameraStream())
        assertEquals(listOf("DISABLED"), published(room, ContentType.VIDEO))
        assertEquals(true, h.call("setCameraEnabled", true).result)
        assertNotNull(MeetingSession.getLocalCameraStream())
        assertEquals(listOf("ENABLED"), published(room, ContentType.VIDEO))
    }

    @Test
    fun aDeniedCameraIsReported() {
        h.permission(false, "camera")
        join()
        assertEquals(false, h.call("setCameraEnabled", true).result)
        // The refusal is also sent as an onError event with the camera-denied code.
        assertEquals("camera-denied", bodies("onError").last()["code"])
    }

    @Test
    fun switchCameraFlipsTheSideAndTheLocalMirror() {
        join()
        h.view("me", "memberId" to "local")
        // The front camera's local view is mirrored; the back camera's is not.
        assertEquals(true, h.viewState("me")["mirror"])
        assertEquals("back", h.call("switchCamera").result)
        assertEquals(false, h.viewState("me")["mirror"])
        assertEquals("front", h.call("switchCamera").result)
        assertEquals(true, h.viewState("me")["mirror"])
    }

    @Test
    fun torchOnlyOnTheBackCamera() {
        join()
        // The front camera, active after join, has no torch.
        assertEquals(false, h.call("setTorch", true).result)
        h.call("switchCamera")
        // Gives the switch time to finish before the new camera is asked for torch or zoom.
        h.advance(300)
        assertEquals(true, h.call("setTorch", true).result)
    }

    @Test
    fun zoomIsClampedToTheCamera() {
        // Before join there is no camera, which -1.0 reports.
        assertEquals(-1.0, h.call("setZoom", 2.0).result)
        join()
        assertEquals(2.5, h.call("setZoom", 2.5).result)
        // The front camera's range here is 1.0 to 4.0: 10 clamps down to 4.0, and 0.5 clamps up to
        // 1.0.
        assertEquals(4.0, h.call("setZoom", 10).result)
        assertEquals(1.0, h.call("setZoom", 0.5).result)
        h.call("switchCamera")
        h.advance(300)
        // The back camera reaches 8.0, so 20 clamps to 8.0.
        assertEquals(8.0, h.call("setZoom", 20).result)
        // Before API 30 the zoom is a crop, bounded by the largest digital zoom.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            assertEquals(8.0, h.call("setZoom", 9).result)
        } finally {
            setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        h.call("setCameraEnabled", false)
        // With the camera off, zoom again reports -1.0.
        assertEquals(-1.0, h.call("setZoom", 2.0).result)
    }
}
