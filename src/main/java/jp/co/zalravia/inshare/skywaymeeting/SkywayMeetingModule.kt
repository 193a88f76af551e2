/*
 * Exposes a native meeting SDK to Expo JavaScript as the "SkywayMeeting" module, with calls for
 * joining, leaving, media control, backgrounds, photos and token refresh, plus a video view. On
 * create, the module installs itself as the event sink of the shared MeetingSession and
 * MeetingBackground objects, and on destroy it clears them, so events go only to a live module.
 * Several async functions run on the main thread through onMain, which uses the function's name as
 * the error code for failures that carry no code of their own.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.content.Context
import com.garrebex.skyway.core.SDKCore
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class SkywayMeetingModule : Module() {

    /** reactContext の applicationContext。取れなければ ReactContextLost。 */
    internal val context: Context
        get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("SkywayMeeting")

        Events("onState", "onMembers", "onError", "onTokenWillExpire", "onBackgroundSlow")

        OnCreate {
            // singleton 側の emitter をこの module の sendEvent に差し替え
            MeetingSession.emit = EventSender(this@SkywayMeetingModule)
            // バックグラウンドでの遅延を JS に通知する
            MeetingBackground.onSlow = BackgroundSlowSender(this@SkywayMeetingModule)
        }
        // 破棄された module の sendEvent を呼ばないよう emitter を外す
        OnDestroy {
            MeetingSession.emit = null
            MeetingBackground.onSlow = null
        }

        Function("sdkVersion") {
            // A synchronous Function, so JS gets the version string directly rather than a
            // promise.
            SDKCore.SDKVersion
        }

        // The four trailing names are nullable, so JS may pass null for them.
        AsyncFunction("join") Coroutine { token: String, roomName: String?, roomType: String?, myName: String?, memberName: String? ->
            onMain("join") { joinMeeting(this@SkywayMeetingModule, token, roomName, roomType, myName, memberName) }
        }

        // Leave, setTorch, setZoom and updateToken run without onMain, so their errors are not
        // given a function-named code here.
        AsyncFunction("leave") Coroutine { ->
            leaveMeeting()
        }

        AsyncFunction("setMicEnabled") Coroutine { on: Boolean ->
            onMain("setMicEnabled") { setMicEnabled(this@SkywayMeetingModule, on) }
        }

        // A new handler is built for each call and invoked with the coroutine scope and its
        // arguments packed into an array.
        AsyncFunction("setCameraEnabled") Coroutine { on: Boolean ->
            SetCameraEnabledHandler(this@SkywayMeetingModule)(this, arrayOf(on))
        }

        AsyncFunction("switchCamera") Coroutine { ->
            SwitchCameraHandler(this@SkywayMeetingModule)(this, emptyArray())
        }

        AsyncFunction("getBackground") Coroutine { ->
            MeetingBackgroundStateHandler(this@SkywayMeetingModule)(this, emptyArray())
        }

        AsyncFunction("setBackground") Coroutine { kind: String, option: String ->
            onMain("setBackground") { chooseMeetingBackground(this@SkywayMeetingModule, kind, option) }
        }

        AsyncFunction("setTorch") Coroutine { on: Boolean ->
            toggleTorch(on)
        }

        AsyncFunction("setZoom") Coroutine { level: Double ->
            setCameraZoom(level)
        }

        AsyncFunction("takePhoto") Coroutine { options: Map<String, Any?> ->
            onMain("takePhoto") {
                // Taking a photo without a local camera stream rejects the call, and the capture
                // itself runs inside the same main-thread block.
                val stream = currentLocalCameraStream() ?: throw MeetingException("カメラが使われていません")
                PhotoCapture.take(context, stream, options)
            }
        }

        AsyncFunction("updateToken") Coroutine { token: String ->
            updateMeetingToken(token)
        }

        // メンバーの映像を表示する View
        View(SkywayVideoView::class) {
            UseCSSProps()
            Prop("memberId", MemberIdBinder)
            Prop("source", ScreenFlagBinder)
            // A null fit is stored as "cover".
            Prop("fit", FitBinder)
            // A null mirror is stored as true.
            Prop("mirror", MirrorBinder)
            Prop("overlay", OverlayBinder)
            // Refreshes once after every batch of prop changes.
            OnViewDidUpdateProps(SkywayMeetingModuleOnViewDidUpdateProps())
            OnViewDestroys(SkywayMeetingModuleOnViewDestroys())
        }
    }

    /**
     * Runs the block on the main thread through the top-level onMain: a CodedException keeps its
     * own code, and any other Exception is rethrown with the given code.
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun <T> onMain(code: String, block: suspend () -> T): T =
        jp.co.zalravia.inshare.skywaymeeting.onMain(code, block) as T
}
