/*
 * Checks how the video views render the local and remote members' video as their props change.
 * Each view is created or updated by id, and its renderer's state is read back after the clock
 * moves. The test covers default scaling, mirror and overlay, how "fit" maps to scaling types, and
 * that mirroring is limited to the local camera. It also checks that an empty member shows nothing
 * and that a removed view releases its stream and renderer.
 */
package jp.zalravia.remoteinspection.sample

import com.facebook.react.CallsPlayer
import nativecore.MeetingCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoViewTest : AppTest() {
    /**
     * Returns the view's values in the order the keys are given.
     */
    private fun show(id: String, vararg keys: String) = h.viewState(id).let { s -> keys.map { s[it] } }

    @Test
    fun viewsShowLocalAndRemoteVideoAsTheirPropsSay() {
        join()
        val alice = MeetingCloud.peerJoin("room", "alice")
        MeetingCloud.peerPublish("alice", "video")
        h.view("me", "memberId" to "local")
        // The view object is kept so that its state can still be read after unview drops it at the
        // end.
        val remote = h.view("a", "memberId" to alice, "fit" to "contain")
        // Lets frames reach both renderers.
        h.advance(300)
        assertTrue((h.viewState("me")["frames"] as Int) > 0 && (h.viewState("a")["frames"] as Int) > 0)
        // The local view has no "fit" prop and still scales to fill.
        assertEquals(listOf(true, "SCALE_ASPECT_FILL", true, true, 1280, 720, 270), show("me", "visible", "scaling", "mirror", "overlay", "width", "height", "rotation"))
        // "contain" maps to SCALE_ASPECT_FIT. By default, a remote view is neither mirrored nor
        // overlaid.
        assertEquals(listOf(true, "SCALE_ASPECT_FIT", false, false), show("a", "visible", "scaling", "mirror", "overlay"))
        // Only the local front camera is mirrored; the overlay follows the prop.
        h.view("a", "mirror" to true, "overlay" to true, "fit" to "cover")
        // mirror=true is ignored for a remote member, and "cover" maps to SCALE_ASPECT_FILL.
        assertEquals(listOf(false, true, "SCALE_ASPECT_FILL"), show("a", "mirror", "overlay", "scaling"))
        h.view("me", "mirror" to false)
        assertEquals(false, h.viewState("me")["mirror"])
        // No member: nothing attached, nothing shown.
        h.view("me", "memberId" to "")
        // An empty member id detaches the stream and hides the view.
        assertEquals(listOf(null, false), show("me", "stream", "visible"))
        // A removed view lets its stream go and disposes its renderer.
        h.unview("a")
        // viewState reads the view directly, and frames comes back null when no renderer is left
        // in the view's tree.
        assertEquals(listOf(null, null), CallsPlayer.viewState("a", remote).let { listOf(it["stream"], it["frames"]) })
    }
}
