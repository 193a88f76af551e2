/*
 * Follows a remote member through the member list sent to the JS side: joining, publishing video,
 * audio and screen, disabling, unpublishing, renaming and leaving. It also checks subscriptions
 * and the closing of the room. P2P publications show only in p2p rooms.
 */
package jp.zalravia.remoteinspection.sample

import jp.co.zalravia.inshare.skywaymeeting.MeetingSession
import nativecore.MeetingCloud
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteMembersTest : AppTest() {
    /**
     * One row per member: the name, then whether its video, audio and screen are available.
     */
    private fun flags() = members().map { listOf(it["name"], it["video"], it["audio"], it["screen"]) }

    @Test
    fun remoteMembersAreListedWithTheirMediaUntilTheyLeave() {
        join()
        MeetingCloud.peerJoin("room", "alice")
        h.pump()
        // Joined but publishing nothing, so all three flags are false.
        assertEquals(listOf(listOf("alice", false, false, false)), flags())
        for (kind in listOf("video", "audio", "screen")) MeetingCloud.peerPublish("alice", kind)
        // Subscribing takes more than one pump, so the test waits for all three flags.
        h.runUntil { flags() == listOf(listOf("alice", true, true, true)) }
        assertEquals(listOf(listOf("alice", true, true, true)), flags())
        // Our own forwarded publications are never subscribed: alice's three are.
        assertEquals(3, MeetingSession.subscribed.size)
        MeetingCloud.peerSetEnabled("alice", "video", false)
        h.pump()
        // Disabling clears only the video flag; audio and screen stay.
        assertEquals(listOf(listOf("alice", false, true, true)), flags())
        MeetingCloud.peerUnpublish("alice", "screen")
        h.pump()
        assertEquals(listOf(listOf("alice", false, true, false)), flags())
        MeetingCloud.peerLeave("alice")
        h.pump()
        assertEquals(emptyList<Any>(), members())
        // Leaving drops the member and every subscription to its publications.
        assertEquals(0, MeetingSession.subscribed.size)
    }

    @Test
    fun aRenamedMemberIsListedUnderItsNewName() {
        join()
        MeetingCloud.peerJoin("room", "alice")
        // Renamed before any pump, and the list shows only the new name.
        MeetingCloud.peerRename("alice", "Alice B.")
        h.pump()
        assertEquals(listOf("Alice B."), members().map { it["name"] })
    }

    @Test
    fun p2pPublicationsAreSkippedInSfuRoomsOnly() {
        MeetingCloud.peerJoin("room", "alice")
        MeetingCloud.peerPublish("alice", "video", "p2p")
        join()
        h.advance(100)
        // In the sfu room alice's p2p video is skipped, so video stays false.
        assertEquals(listOf(listOf("alice", false, false, false)), flags())
        h.call("leave")
        join(type = "p2p")
        h.advance(100)
        // The same publication counts in a p2p room.
        assertEquals(listOf(listOf("alice", true, false, false)), flags())
    }

    @Test
    fun aClosedRoomEndsTheMeeting() {
        join()
        MeetingCloud.peerJoin("room", "alice")
        MeetingCloud.closeRoom("room")
        // The close arrives asynchronously, so the test waits until the session has no member.
        h.runUntil { MeetingSession.member == null }
        assertEquals("closed" to "room-closed", states().last())
        assertEquals(emptyList<Any>(), members())
    }
}
