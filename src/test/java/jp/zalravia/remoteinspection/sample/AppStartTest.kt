/*
 * Checks start-up and the back button: the module answers the JS side, and back either finishes
 * the activity or, on API 30, moves the task to the back.
 */
package jp.zalravia.remoteinspection.sample

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

class AppStartTest : AppTest() {
    @Test
    fun startRegistersTheModuleForTheJsSide() {
        assertTrue(h.app is MainApplication)
        assertEquals("1.0.0", h.call("sdkVersion").result)
        // A method the module doesn't have settles with the ERR_NOT_A_FUNCTION code instead of a
        // result.
        assertEquals("ERR_NOT_A_FUNCTION", h.call("nothing").code)
    }

    @Test
    fun backFinishesTheActivity() {
        h.activity.get().onBackPressed()
        assertTrue(h.activity.get().isFinishing)
    }

    @Test
    fun backOnApi30MovesTheTaskBack() {
        // SDK_INT is set to 30 and put back to 35 in finally, so a throwing back press can't leave
        // the wrong level for the assertions after it.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            h.activity.get().onBackPressed()
        } finally {
            setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertFalse(h.activity.get().isFinishing)
        assertTrue(shadowOf(h.activity.get()).isTaskMovedToBack)
    }
}
