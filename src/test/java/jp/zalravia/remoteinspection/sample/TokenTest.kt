package jp.zalravia.remoteinspection.sample

import org.junit.Assert.assertEquals
import org.junit.Test

class TokenTest : AppTest() {
    private val now get() = System.currentTimeMillis() / 1000

    private fun pass(seconds: Long) = h.advance(seconds * 1000)

    @Test
    fun anExpiringTokenIsAnnouncedThenEndsTheMeeting() {
        join(token = jwt(now + 120))
        pass(58)
        assertEquals(0, bodies("onTokenWillExpire").size)
        pass(3)
        assertEquals(1, bodies("onTokenWillExpire").size)
        pass(60)
        assertEquals("token-expired", bodies("onError").single()["code"])
        assertEquals("disconnected" to "token-expired", states().last())
    }

    @Test
    fun updateTokenTakesOnlyALaterValidToken() {
        join(token = jwt(now + 120))
        assertEquals(false, h.call("updateToken", "garbage").result)
        assertEquals(false, h.call("updateToken", jwt(now + 100)).result)
        assertEquals(true, h.call("updateToken", jwt(now + 600)).result)
        pass(200)
        assertEquals(0, bodies("onTokenWillExpire").size + bodies("onError").size)
        pass(400)
        assertEquals("token-expired", bodies("onError").single()["code"])
    }
}
