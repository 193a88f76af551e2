/*
 * Checks background effects chosen from the JS side. Valid choices turn the local camera's frames
 * into RGB textures and are saved, unknown ones reset to none, and low-RAM devices are refused. A
 * long hot, slow spell is reported once. MeetingBackground's static fields are reset to make a new
 * process read the saved choice back.
 */
package jp.zalravia.remoteinspection.sample

import android.app.ActivityManager
import android.os.PowerManager
import jp.co.zalravia.inshare.skywaymeeting.MeetingBackground
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

class BackgroundTest : AppTest() {
    /**
     * The expected setBackground or getBackground result; unsupported stays null unless the choice
     * was refused.
     */
    private fun state(kind: String, option: String, unsupported: String? = null) =
        mapOf("kind" to kind, "option" to option, "unsupported" to unsupported)

    @Test
    fun effectsApplyToTheCameraAndPersist() {
        join()
        // Registers a view for the local member so its frame type can be read; before any effect
        // the camera frames are OES.
        h.view("me", "memberId" to "local")
        h.advance(100)
        assertEquals("OES", h.viewState("me")["frame"])
        assertEquals(state("blur", "strong"), h.call("setBackground", "blur", "strong").result)
        h.advance(100)
        // The processor's frames are new RGB textures.
        assertEquals("RGB", h.viewState("me")["frame"])
        assertEquals(state("image", "office"), h.call("setBackground", "image", "office").result)
        h.advance(100)
        assertEquals("RGB", h.viewState("me")["frame"])
        // A new process reads the choice back from the preferences.
        setStaticField(MeetingBackground::class.java, "loaded", false)
        setStaticField(MeetingBackground::class.java, "kind", "none")
        assertEquals(state("image", "office"), h.call("getBackground").result)
    }

    @Test
    fun anythingElseIsNone() {
        h.call("setBackground", "blur", "weak")
        // An unknown option replaces the earlier valid choice with none and an empty option
        // instead of keeping it.
        assertEquals(state("none", ""), h.call("setBackground", "blur", "medium").result)
        h.call("setBackground", "image", "wood")
        // Likewise for an unknown kind, even with a known image option.
        assertEquals(state("none", ""), h.call("setBackground", "sparkles", "office").result)
    }

    @Test
    fun aWeakDeviceIsRefused() {
        shadowOf(h.app.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        // On a low-RAM device even a valid blur is refused, with unsupported set to "device".
        assertEquals(state("none", "", "device"), h.call("setBackground", "blur", "strong").result)
    }

    @Test
    fun sustainedSlownessIsReportedOnce() {
        join()
        h.call("setBackground", "blur", "weak")
        h.thermal(PowerManager.THERMAL_STATUS_SEVERE)
        // Only 4 s of severe status pass before this streak is broken.
        h.advance(4_000)
        // A passing check ends the streak.
        h.thermal(PowerManager.THERMAL_STATUS_NONE)
        h.advance(4_000)
        h.thermal(PowerManager.THERMAL_STATUS_SEVERE)
        h.advance(4_000)
        // The second streak is only 4 s old here, so there is no report yet.
        assertEquals(emptyList<Any>(), bodies("onBackgroundSlow"))
        h.advance(8_000)
        // After 12 s of unbroken severe status exactly one onBackgroundSlow event exists.
        val slow = bodies("onBackgroundSlow").single()
        assertEquals(true, slow["hot"])
        // The report carries the hot flag and a frame rate above 12.
        assertEquals(true, (slow["fps"] as Int) > 12)
    }
}
