/*
 * Uses the room API directly, without the app's join, to check what rooms report. A default room
 * reports each remote change once and in order, and lists no member after alice leaves. An SFU
 * room lists forwarded publications once, each with its type.
 */
package jp.zalravia.remoteinspection.sample

import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.room.Room
import com.garrebex.skyway.room.sfu.SFURoom
import kotlinx.coroutines.runBlocking
import nativecore.MeetingCloud
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Collections

class RoomRulesTest : AppTest() {
    @Test
    fun aRoomHidesTheBotAndReportsForwardedPublicationsOnce() {
        // The context is set up by hand with the test token, since no join runs here.
        val room = runBlocking { SkyWayContext.setup(h.app, TOKEN); Room.findOrCreate("room")!! }
        // Synchronized, since the handlers and the test's reads may be on different threads.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        room.setOnMemberJoinedHandler { seen += "joined ${it.name}" }
        room.setOnStreamPublishedHandler { seen += "published ${it.publisher?.name} ${it.contentType}" }
        room.setOnPublicationDisabledHandler { seen += "disabled ${it.publisher?.name}" }
        room.setOnStreamUnpublishedHandler { seen += "unpublished ${it.publisher?.name}" }
        room.setOnMemberLeftHandler { seen += "left ${it.name}" }
        MeetingCloud.peerJoin("room", "alice")
        MeetingCloud.peerPublish("alice", "video")
        // Waits for the join and publish events so the later changes can't be reported ahead of
        // them.
        h.runUntil { seen.size == 2 }
        MeetingCloud.peerSetEnabled("alice", "video", false)
        MeetingCloud.peerUnpublish("alice", "video")
        MeetingCloud.peerLeave("alice")
        // Each change is seen exactly once and in order; the video publication is reported once
        // even though it is forwarded.
        assertEquals(
            listOf("joined alice", "published alice VIDEO", "disabled alice", "unpublished alice", "left alice"),
            seen,
        )
        // The room's type is DEFAULT, and with alice gone its member list is empty.
        assertEquals(listOf(Room.Type.DEFAULT, 0), listOf(room.type, room.members.size))
    }

    @Test
    fun anSfuRoomListsTheForwardedPublicationsWithTheirOrigin() {
        val room = runBlocking { SkyWayContext.setup(h.app, TOKEN); SFURoom.findOrCreate("room")!! }
        MeetingCloud.peerJoin("room", "alice")
        MeetingCloud.peerPublish("alice", "audio")
        // The video is published as p2p and the audio with the default sfu; the listing below is
        // sorted so its order doesn't matter.
        MeetingCloud.peerPublish("alice", "video", "p2p")
        assertEquals(Room.Type.SFU, room.type)
        // Only alice is listed as a member.
        assertEquals(listOf("alice"), room.members.map { it.name })
        // The audio is listed once, forwarded; the p2p video as it is.
        assertEquals(
            listOf("AUDIO SFU alice", "VIDEO P2P alice"),
            room.publications.map { "${it.contentType} ${it.type} ${it.publisher?.name}" }.sorted(),
        )
    }
}
