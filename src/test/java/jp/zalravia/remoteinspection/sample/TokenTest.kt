/*
 * Checks token expiry and connection loss by moving the clock and reading the events the meeting
 * module sent. A token's expiry is first announced as onTokenWillExpire and then ends the meeting
 * with a "token-expired" error. updateToken takes only a valid token that expires later than the
 * current one. A dropped connection that comes back shows as reconnecting and then connected,
 * while a failed one ends the meeting as "fatal".
 */
package jp.zalravia.remoteinspection.sample

import nativecore.MeetingCloud
import org.junit.Assert.assertEquals
import org.junit.Test

class TokenTest : AppTest() {
    /**
     * This is a getter, so each use reads the clock again, in whole seconds, which is the unit the
     * tokens' expiry times are built from.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /**
     * Takes seconds and passes them on as milliseconds.
     */
    private fun pass(seconds: Long) = h.advance(seconds * 1000)

    @Test
    fun anExpiringTokenIsAnnouncedThenEndsTheMeeting() {
        join(token = jwt(now + 120))
        // The token expires 120 s after join. There is no warning at 58 s, but there is one by 61
        // s, so it fires about 60 s before expiry.
        pass(58)
        assertEquals(0, bodies("onTokenWillExpire").size)
        pass(3)
        assertEquals(1, bodies("onTokenWillExpire").size)
        // By 121 s the token has expired.
        pass(60)
        assertEquals("token-expired", bodies("onError").single()["code"])
        assertEquals("disconnected" to "token-expired", states().last())
    }

    @Test
    fun updateTokenTakesOnlyALaterValidToken() {
        join(token = jwt(now + 120))
        assertEquals(false, h.call("updateToken", "garbage").result)
        // Rejected because it expires at +100, before the current +120.
        assertEquals(false, h.call("updateToken", jwt(now + 100)).result)
        assertEquals(true, h.call("updateToken", jwt(now + 600)).result)
        // At 200 s the old expiry (120) is long past, yet neither the warning nor the error came,
        // so the accepted token replaced the old timers.
        pass(200)
        assertEquals(0, bodies("onTokenWillExpire").size + bodies("onError").size)
        pass(400)
        assertEquals("token-expired", bodies("onError").single()["code"])
    }

    @Test
    fun aDroppedConnectionReconnectsAndAFailedOneEndsTheMeeting() {
        join()
        MeetingCloud.dropConnection()
        MeetingCloud.restoreConnection()
        h.pump()
        // The restored connection gives no reason, so both states carry null.
        assertEquals(listOf("reconnecting" to null, "connected" to null), states().takeLast(2))
        MeetingCloud.failConnection("lost")
        h.pump()
        // The failure's text becomes the error's message.
        assertEquals(mapOf("code" to "fatal", "message" to "lost"), bodies("onError").single())
        assertEquals("disconnected" to "fatal", states().last())
    }
}
