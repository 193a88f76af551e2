/*
 * Runs a text script against the app as one Robolectric JUnit test. CallsPlayer plays the script
 * as the JS side over the started app's js bridge, and calls back into this class through its
 * Stage interface. command turns script words into actions on the simulated meeting cloud, the
 * network, audio outputs, thermal state and permissions, and reports values back with player.say.
 */
package jp.zalravia.remoteinspection.sample

import android.media.AudioDeviceInfo
import com.facebook.react.CallsPlayer
import nativecore.MeetingCloud
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start: `mvn -q test -Dtest=AppLauncher -Dapp.script=FILE` plays FILE as the JS side (see README). */
@RunWith(RobolectricTestRunner::class)
class AppLauncher : CallsPlayer.Stage {
    private val h = AppHarness()

    @Test
    fun start() {
        // The script path comes from the app.script system property, falling back to
        // examples/meeting.calls, and the file is read whole as lines before the app starts.
        val script = File(System.getProperty("app.script") ?: "examples/meeting.calls").readLines()
        try {
            CallsPlayer(h.start().js, this).play(script)
        } finally {
            // Sits in finally so a script that throws midway still stops the app.
            h.stop()
        }
    }

    override fun runUntil(done: () -> Boolean) = h.runUntil(done)

    /**
     * Returns false for words it doesn't know, before any pump. peer join stores the returned
     * member id in player.vars under the peer's name. rename and network fail keep every remaining
     * word, so text with spaces survives.
     */
    override fun command(words: List<String>, player: CallsPlayer): Boolean {
        // Pads with five empty strings so w[1] to w[4] never go out of range: "network drop" gives
        // w[2] == "", and "peer publish alice video" falls back to "sfu".
        val w = words + List(5) { "" }
        // "wait N" advances by N, and toLong throws on a non-number. Any other line is keyed by
        // its first two words, or by "service" alone: "peer join room alice" picks "peer join",
        // with the room in w[2] and the peer in w[3].
        if (w[0] == "wait") h.advance(w[1].toLong()) else when (if (w[0] == "service") "service" else "${w[0]} ${w[1]}") {
            "peer join" -> player.vars[w[3]] = MeetingCloud.peerJoin(w[2], w[3]).also { player.say("peer" to w[3], "memberId" to it) }
            "peer publish" -> MeetingCloud.peerPublish(w[2], w[3], w[4].ifEmpty { "sfu" })
            "peer enable", "peer disable" -> MeetingCloud.peerSetEnabled(w[2], w[3], w[1] == "enable")
            "peer unpublish" -> MeetingCloud.peerUnpublish(w[2], w[3])
            "peer rename" -> MeetingCloud.peerRename(w[2], words.drop(3).joinToString(" "))
            "peer leave" -> MeetingCloud.peerLeave(w[2])
            "room close" -> MeetingCloud.closeRoom(w[2])
            "network drop" -> MeetingCloud.dropConnection()
            "network back" -> MeetingCloud.restoreConnection()
            "network fail" -> MeetingCloud.failConnection(words.drop(2).joinToString(" "))
            "device output" -> {
                h.output(*words.drop(2).toTypedArray())
                // The routed type is named by searching AudioDeviceInfo's static TYPE_ constants
                // for the first with a matching value, so TYPE_WIRED_HEADPHONES reports
                // "wired_headphones". With no routed device or no match it reports null.
                val type = h.audio.communicationDevice?.type
                player.say("route" to AudioDeviceInfo::class.java.fields.firstOrNull {
                    it.name.startsWith("TYPE_") && it.getInt(null) == type
                }?.name?.removePrefix("TYPE_")?.lowercase())
            }
            "device thermal" -> h.thermal(w[2].toInt())
            "permission grant", "permission deny" -> h.permission(w[1] == "grant", w[2])
            "service" -> player.say("service" to h.notification())
            else -> return false
        }
        // Runs after every handled command, wait included; unknown commands have already returned
        // false.
        h.pump()
        return true
    }
}
