package jp.co.zalravia.inshare.skywaymeeting

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SkywayMeetingModule : Module() {

    /** reactContext の applicationContext。取れなければ ReactContextLost。 */
    private val context: Context
        get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("SkywayMeeting")

        Events("onState", "onMembers", "onError", "onTokenWillExpire", "onBackgroundSlow")

        OnCreate {
            // singleton 側の emitter をこの module の sendEvent に差し替え
            MeetingSession.emit = { name, payload -> sendEvent(name, payload) }
            // バックグラウンドでの遅延を JS に通知する
            MeetingBackground.onSlow = { name, payload -> sendEvent(name, payload) }
        }
        // 破棄された module の sendEvent を呼ばないよう emitter を外す
        OnDestroy {
            MeetingSession.emit = null
            MeetingBackground.onSlow = null
        }

        Function("sdkVersion") {
            SDKCore.SDKVersion
        }

        AsyncFunction("join") Coroutine { appId: String, secret: String, channel: String, name: String, latency: String? ->
            onMain("join") {
                // A missing or unparsable latency becomes 0.0; "1.5" gives 1.5.
                MeetingSession.join(context, appId, secret, channel, name, latency?.toDoubleOrNull() ?: 0.0)
            }
        }

        // Called without onMain, so it stays off the main-thread switch and its exceptions reach
        // JS without a code.
        AsyncFunction("leave") Coroutine { ->
            MeetingSession.leave()
        }

        AsyncFunction("setMicEnabled") Coroutine { on: Boolean ->
            onMain("setMicEnabled") { MeetingSession.setMicEnabled(on) }
        }

        AsyncFunction("setCameraEnabled") Coroutine { on: Boolean ->
            onMain("setCameraEnabled") { MeetingSession.setCameraEnabled(on) }
        }

        AsyncFunction("switchCamera") Coroutine { ->
            onMain("switchCamera") { MeetingSession.switchCamera() }
        }

        AsyncFunction("getBackground") Coroutine { ->
            onMain("getBackground") { MeetingSession.getBackground() }
        }

        AsyncFunction("setBackground") Coroutine { relPath: String, element: String? ->
            onMain("setBackground") {
                // If the React context is gone, the context getter throws here and onMain wraps
                // the error.
                val resolved = resolveBackgroundPath(context, relPath)
                // A null element passes null. Otherwise it is read as hex, so "ff00ff" gives
                // 16711935, and a non-hex string throws inside onMain.
                MeetingSession.setBackground(resolved, element?.toInt(16))
            }
        }

        AsyncFunction("setTorch") Coroutine { on: Boolean ->
            MeetingSession.setTorch(on)
        }

        AsyncFunction("setZoom") Coroutine { level: Double ->
            MeetingSession.setZoom(level)
        }

        AsyncFunction("takePhoto") Coroutine { options: Map<String, Any?> ->
            onMain("takePhoto") { MeetingSession.takePhoto(options) }
        }

        AsyncFunction("updateToken") Coroutine { token: String ->
            MeetingSession.updateToken(token)
        }

        // メンバーの映像を表示する View
        View(SkywayVideoView::class) {
            UseCSSProps()
            Prop("memberId") { view: SkywayVideoView, memberId: String? -> view.bind(memberId) }
            Prop("source") { view: SkywayVideoView, source: String? -> view.applySource(source) }
            // A null fit is stored as an empty string.
            Prop("fit") { view: SkywayVideoView, fit: String? -> view.fit = fit.orEmpty() }
            // The value is ignored; setting it only triggers rebind.
            Prop("mirror") { view: SkywayVideoView, _: Boolean? -> view.rebind() }
            Prop("overlay") { view: SkywayVideoView, _: Boolean? -> view.rebind() }
            // Rebinds once more after every batch of prop changes.
            OnViewDidUpdateProps { view: SkywayVideoView -> view.rebind() }
            OnViewDestroys { view: SkywayVideoView -> view.release() }
        }
    }

    /**
     * Runs the block on the main thread. Any Exception is rethrown as a CodedException whose code
     * is the function name, and the code is also the message when the original has none.
     */
    private suspend fun <T> onMain(code: String, block: suspend () -> T): T =
        withContext(Dispatchers.Main) {
            try {
                block()
            } catch (e: Exception) {
                throw CodedException(code, e.message ?: code, e)
            }
        }
}
