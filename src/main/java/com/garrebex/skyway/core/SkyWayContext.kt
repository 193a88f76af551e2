package com.garrebex.skyway.core

import android.content.Context
import com.garrebex.skyway.core.util.Logger
import com.garrebex.skyway.core.webrtc.WebRTCManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The SDK's connection to the meeting service, authorised by a JWT. */
object SkyWayContext {
    data class Options(val logLevel: Logger.LogLevel = Logger.LogLevel.WARN)

    @Volatile
    private var ready = false

    private var onReconnectStartHandler: (() -> Unit)? = null
    private var onReconnectSuccessHandler: (() -> Unit)? = null
    private var onTokenRefreshingNeededHandler: (() -> Unit)? = null
    private var onTokenExpiredHandler: (() -> Unit)? = null
    private var onErrorHandler: ((Throwable) -> Unit)? = null

    fun isSetup(): Boolean = ready

    /** Starts WebRTC and connects with [token]; false (nothing left started) when it is refused. */
    suspend fun setup(context: Context, token: String, options: Options = Options()): Boolean {
        Logger.logLevel = options.logLevel
        WebRTCManager.setup(context)
        // Connecting blocks on the network, so it runs off the caller's thread.
        if (!withContext(Dispatchers.IO) { nativeSetup(token) }) {
            Logger.logE("SkyWayContext setup failed: the token is invalid or expired")
            WebRTCManager.dispose()
            ready = false
            return false
        }
        ready = true
        return true
    }

    fun dispose() {
        if (!ready) return
        ready = false
        nativeDispose()
        WebRTCManager.dispose()
    }

    /** Takes a valid token that expires later than the current one. */
    fun updateAuthToken(token: String): Boolean = ready && nativeUpdateAuthToken(token)

    fun setOnReconnectStartHandler(handler: (() -> Unit)?) { onReconnectStartHandler = handler }

    fun setOnReconnectSuccessHandler(handler: (() -> Unit)?) { onReconnectSuccessHandler = handler }

    fun setOnTokenRefreshingNeededHandler(handler: (() -> Unit)?) { onTokenRefreshingNeededHandler = handler }

    fun setOnTokenExpiredHandler(handler: (() -> Unit)?) { onTokenExpiredHandler = handler }

    fun setOnErrorHandler(handler: ((Throwable) -> Unit)?) { onErrorHandler = handler }

    /** The native side reports a connection event. */
    internal fun onNativeEvent(event: String, message: String?) {
        when (event) {
            "reconnectStart" -> onReconnectStartHandler?.invoke()
            "reconnectSuccess" -> onReconnectSuccessHandler?.invoke()
            "tokenRefreshingNeeded" -> onTokenRefreshingNeededHandler?.invoke()
            "tokenExpired" -> onTokenExpiredHandler?.invoke()
            "error" -> onErrorHandler?.invoke(RuntimeException(message))
        }
    }

    private external fun nativeSetup(token: String): Boolean

    private external fun nativeUpdateAuthToken(token: String): Boolean

    private external fun nativeDispose()
}
