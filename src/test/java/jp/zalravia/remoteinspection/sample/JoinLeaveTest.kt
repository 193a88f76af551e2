/*
 * Joins and leaves the meeting from the JS side against the simulated meeting cloud. A good join
 * connects, publishes mic and camera and lists the members. Denied permissions still join, with
 * notices. Bad tokens and taken names fail with join-failed and leave no context set up. Leave
 * releases every device and the service, and a leave during a join aborts it.
 */
package jp.zalravia.remoteinspection.sample

import com.facebook.react.CallsPlayer.Companion.MODULE
import com.facebook.react.Settled
import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.core.content.local.source.AudioSource
import jp.co.zalravia.inshare.skywaymeeting.MeetingSession
import nativecore.MeetingCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JoinLeaveTest : AppTest() {
    @Test
    fun joinConnectsPublishesAndListsTheMembers() {
        // alice is in the room before us, so the member list already holds her under the id the
        // cloud returned.
        val alice = MeetingCloud.peerJoin("room", "alice")
        val r = join().result as Map<*, *>
        assertEquals(listOf(true, true, emptyList<String>()), listOf(r["mic"], r["camera"], r["notices"]))
        assertTrue((r["memberId"] as String).isNotEmpty())
        // Exactly two state events, connecting then connected, both without a reason.
        assertEquals(listOf("connecting" to null, "connected" to null), states())
        assertEquals(listOf(alice to "alice"), members().map { it["id"] to it["name"] })
        assertEquals("遠隔臨場に参加しています", h.notification()!!["title"])
    }

    @Test
    fun deniedPermissionsJoinWithNoticesAndNothingPublished() {
        h.permission(false, "camera")
        h.permission(false, "mic")
        val r = join().result as Map<*, *>
        // Each denied permission turns its device off and adds one notice, camera first.
        assertEquals(listOf(false, false, listOf("camera-denied", "mic-denied")), listOf(r["mic"], r["camera"], r["notices"]))
        assertNull(MeetingSession.getLocalCameraStream())
        // With nothing published, no notification is posted.
        assertNull(h.notification())
    }

    @Test
    fun aBadTokenOrARefusedJoinFails() {
        assertEquals("join", join(token = "not.a.token").code)
        assertEquals("disconnected" to "join-failed", states().last())
        // A well-formed token with exp 1000 fails with the same code.
        assertEquals("join", join(token = jwt(1000)).code)
        MeetingCloud.peerJoin("room", "alice")
        // The service refuses a member name already taken in the room.
        val refused = join(name = "alice")
        assertEquals("join" to "会議に入れませんでした", refused.code to refused.message)
        assertEquals("disconnected" to "join-failed", states().last())
        // None of the failed joins leaves the context set up.
        assertFalse(SkyWayContext.isSetup())
    }

    @Test
    fun leaveReleasesTheMeeting() {
        join()
        assertTrue(AudioSource.isStarted())
        // A successful leave settles with no error code.
        assertNull(h.call("leave").code)
        assertEquals("idle" to null, states().last())
        assertEquals(emptyList<Any>(), members())
        assertNull(MeetingSession.getLocalCameraStream())
        assertFalse(AudioSource.isStarted())
        assertFalse(SkyWayContext.isSetup())
        assertNull(h.service)
    }

    @Test
    fun leaveDuringJoinAbortsIt() {
        var joined: Settled? = null
        // The service's monitor keeps the join waiting in setup while the leave runs.
        synchronized(MeetingCloud) {
            // Calls the bridge directly with a callback, unlike h.call, so the test can go on
            // while the join is pending.
            h.js.call(MODULE, "join", listOf(TOKEN, "room", "sfu", "Inspector", "me")) { joined = it }
            // Pumped once so the join gets going before leave is called.
            h.pump()
            h.call("leave")
        }
        // Only once the monitor is released can the join go on, see the leave and settle.
        h.runUntil { joined != null }
        assertEquals("join" to "入室の途中で退出しました", joined!!.code to joined!!.message)
        // The join never reports connected; the states go straight from connecting to idle.
        assertEquals(listOf("connecting" to null, "idle" to null), states())
        assertNull(MeetingSession.member)
    }
}
