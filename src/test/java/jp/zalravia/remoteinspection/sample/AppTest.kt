package jp.zalravia.remoteinspection.sample

import jp.co.zalravia.inshare.skywaymeeting.MeetingBackground
import jp.co.zalravia.inshare.skywaymeeting.MeetingSession
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers.setStaticField
import java.util.Base64

/** A JWT whose payload is {"exp": exp}, as the meeting service issues them. */
fun jwt(exp: Long): String = listOf("""{"alg":"HS256"}""", """{"exp":$exp}""", "sig")
    .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

val TOKEN = jwt(4102444800)

/** The app started as on a phone, its JS side being the test; a fresh process each time. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val h = AppHarness()

    @Before
    fun startApp() {
        setStaticField(MeetingSession::class.java, "front", true)
        setStaticField(MeetingBackground::class.java, "loaded", false)
        setStaticField(MeetingBackground::class.java, "kind", "none")
        h.start()
    }

    @After
    fun stopApp() = h.stop()

    fun join(room: String = "room", type: String? = "sfu", token: String = TOKEN, name: String = "me") =
        h.call("join", token, room, type, "Inspector", name)

    /** The bodies of the events named [name], in order. */
    @Suppress("UNCHECKED_CAST")
    fun bodies(name: String) = h.events.filter { it.first == name }.map { it.second as Map<String, Any?> }

    fun states() = bodies("onState").map { it["state"] to it["reason"] }

    @Suppress("UNCHECKED_CAST")
    fun members() = bodies("onMembers").last()["members"] as List<Map<String, Any?>>
}
