/*
 * Checks the foreground service that runs while a meeting uses the mic and camera: its
 * notification text, a type that matches the devices in use, and that removing the task leaves the
 * meeting and stops the service.
 */
package jp.zalravia.remoteinspection.sample

import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import jp.co.zalravia.inshare.skywaymeeting.MeetingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MeetingServiceTest : AppTest() {
    @Test
    fun theServiceRunsInTheForegroundWhileTheMeetingUsesTheDevices() {
        join()
        assertEquals("タップすると会議の画面に戻ります", h.notification()!!["text"])
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE or FOREGROUND_SERVICE_TYPE_CAMERA, h.service!!.get().foregroundServiceType)
        h.call("leave")
        assertNull(h.service)
    }

    @Test
    fun itsTypeIsTheDevicesInUse() {
        h.permission(false, "camera")
        join()
        // With the camera denied, only the microphone type is declared.
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE, h.service!!.get().foregroundServiceType)
    }

    @Test
    fun removingTheTaskLeaves() {
        join()
        h.service!!.get().onTaskRemoved(null)
        // The leave that onTaskRemoved starts is not finished when it returns, so the test waits
        // until both the member and the service are gone.
        h.runUntil { MeetingSession.member == null && h.service == null }
        assertEquals("idle" to null, states().last())
        assertNull(h.service)
    }
}
