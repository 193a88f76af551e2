/*
 * Drives the app under Robolectric. start fakes two cameras, memory, permissions and a speaker,
 * hooks the JS bundle so module events are recorded, and launches MainActivity. pump is the core
 * loop: it idles the main looper and other live loopers, and hands started-service intents to a
 * single MeetingService controller, destroying it when stopped, until the main looper is quiet.
 * advance and runUntil move the fake clock while pumping. call, view and output act as the JS side
 * or the device would, and each pumps afterwards. stop tears everything down and resets
 * MeetingCloud.
 */
package jp.zalravia.remoteinspection.sample

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.util.Range
import com.facebook.react.CallsPlayer
import com.facebook.react.JsBundle
import com.facebook.react.JsSide
import com.facebook.react.ReactApplication
import com.facebook.react.Settled
import jp.co.zalravia.inshare.skywaymeeting.MeetingService
import jp.co.zalravia.inshare.skywaymeeting.SkywayVideoView
import nativecore.MeetingCloud
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import java.util.Collections
import java.util.concurrent.TimeUnit.MILLISECONDS

/** Runs the app under Robolectric for AppLauncher and the tests: the device, MainActivity, its services, the loopers. */
class AppHarness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var js: JsSide
    lateinit var activity: ActivityController<MainActivity>
    /** The events the module sent, in order: name to body. */
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())
    /**
     * This is null while no MeetingService runs. services() creates it on the first started intent
     * and drops it once it is stopped.
     */
    var service: ServiceController<MeetingService>? = null
    /**
     * Extra output devices added by output, keyed by the type name given there.
     */
    private val outputs = mutableMapOf<String, AudioDeviceInfo>()
    val audio: AudioManager get() = app.getSystemService(AudioManager::class.java)!!
    /**
     * Start ids count up across the whole harness run and are passed to startCommand.
     */
    private var startId = 0

    /** Sets the device up (cameras 0 back with flash and 1 front, 6 GB, permissions, the speaker) and starts MainActivity. */
    fun start(): AppHarness {
        // Camera 0 gets 8x zoom, flash and four AF modes; camera 1 gets 4x zoom and a single AF
        // mode.
        val cm = shadowOf(app.getSystemService(CameraManager::class.java))
        cm.addCamera("0", camera(CC.LENS_FACING_BACK, 90, 8f, true))
        cm.addCamera("1", camera(CC.LENS_FACING_FRONT, 270, 4f, false))
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30; availMem = 3L shl 30 })
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setOutputDevices(listOf(speaker))
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        // The speaker is already the communication device before the activity starts.
        audio.setCommunicationDevice(speaker)
        // The hook is set before the activity is built. It stores the JS side in js and appends
        // every CallsPlayer.MODULE event to events.
        JsBundle.main = { js = it; it.addListener(CallsPlayer.MODULE) { n, b -> events += n to b } }
        // setup() takes the activity through create, start and resume before the first pump.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
        return this
    }

    private fun camera(facing: Int, orientation: Int, zoom: Float, flash: Boolean) =
        ShadowCameraCharacteristics.newCameraCharacteristics().also {
            val s = shadowOf(it)
            s.set(CC.LENS_FACING, facing)
            s.set(CC.SENSOR_ORIENTATION, orientation)
            s.set(CC.CONTROL_ZOOM_RATIO_RANGE, Range(1f, zoom))
            s.set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4032, 3024))
            s.set(CC.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoom)
            s.set(CC.CONTROL_AF_AVAILABLE_MODES, if (flash) intArrayOf(0, 1, 3, 4) else intArrayOf(0))
            s.set(CC.FLASH_INFO_AVAILABLE, flash)
        }

    /** Runs what is due on every looper, starts and stops the services, lets background threads work; until quiet. */
    fun pump() {
        val main = shadowOf(Looper.getMainLooper())
        var n = 0
        do {
            main.idle()
            for (l in ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped. An exception while idling one is
                // swallowed, so one looper cannot stop the pump.
                if (l !== Looper.getMainLooper() && l.thread.isAlive) runCatching { shadowOf(l).idle() }
            }
            services()
            // The 2 ms sleep gives real background threads time to post work between rounds.
            Thread.sleep(2)
        } while ((!main.isIdle || n < 2) && n++ < 200)
    }

    private fun services() {
        val sa = shadowOf(app)
        while (true) {
            // Every pending start intent goes to one controller, created by the first intent, so
            // one MeetingService instance receives all starts.
            val i = sa.nextStartedService ?: break
            val c = service ?: Robolectric.buildService(MeetingService::class.java, i).create().also { service = it }
            c.withIntent(i).startCommand(0, ++startId)
        }
        // count() drains every pending stop request, not just the first.
        val stopped = generateSequence { sa.nextStoppedService }.count() > 0
        // The service is destroyed either after a stopService or after it stopped itself.
        if (stopped || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
    }

    /** Moves the Android clock by [ms] in steps of 10 ms (or 1/200 of a long wait), pumping. */
    fun advance(ms: Long) {
        // Example: advance(100) moves 10 ms ten times; advance(10_000) moves 50 ms 200 times.
        val step = maxOf(10L, ms / 200)
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(minOf(step, left), MILLISECONDS)
            pump()
            left -= step
        }
    }

    /** Pumps, then moves the clock 10 ms at a time until [done] (at most 30 s). */
    fun runUntil(done: () -> Boolean) {
        pump()
        var n = 0
        // 3000 rounds of 10 ms give the 30 s limit. Running out returns quietly with done still
        // false.
        while (!done() && n++ < 3000) advance(10)
    }

    /** Calls SkywayMeeting.[name] and waits until it settles. */
    fun call(name: String, vararg args: Any?): Settled {
        var s: Settled? = null
        // The callback stores the Settled result, and runUntil moves the clock until it arrives.
        js.call(CallsPlayer.MODULE, name, args.toList()) { s = it }
        runUntil { s != null }
        return s ?: throw AssertionError("$name did not settle")
    }

    /**
     * Mounts a SkywayVideoView with this id and these props through the JS side, then pumps.
     */
    fun view(id: String, vararg props: Pair<String, Any?>) = (js.view(id, mapOf(*props)) as SkywayVideoView).also { pump() }

    fun unview(id: String) = js.unview(id).also { pump() }

    fun viewState(id: String) = CallsPlayer.viewState(id, js.views.getValue(id))

    /** The plugged-in outputs besides the speaker, by AudioDeviceInfo type name (bluetooth_sco, wired_headset, …). */
    fun output(vararg types: String) {
        // "none" is dropped from the list, so output("none") removes every extra device and leaves
        // only the speaker.
        val want = types.toSet() - "none"
        // Devices no longer wanted leave both the communication-device list and the output-device
        // list.
        for (t in outputs.keys - want) {
            val d = outputs.remove(t)!!
            shadowOf(audio).removeAvailableCommunicationDevice(d, false)
            shadowOf(audio).removeOutputDevice(d, true)
        }
        for (t in want - outputs.keys) {
            // The name maps to AudioDeviceInfo.TYPE_<NAME> by reflection, for example
            // wired_headset to TYPE_WIRED_HEADSET. An unknown name throws NoSuchFieldException.
            val type = AudioDeviceInfo::class.java.getField("TYPE_" + t.uppercase()).getInt(null)
            val d = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { outputs[t] = it }
            shadowOf(audio).addAvailableCommunicationDevice(d, false)
            shadowOf(audio).addOutputDevice(d, true)
        }
        pump()
    }

    fun thermal(status: Int) = shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(status)

    /** [what] is camera or mic. */
    fun permission(grant: Boolean, what: String) {
        // Any value other than camera means the microphone permission.
        val p = if (what == "camera") CAMERA else RECORD_AUDIO
        if (grant) shadowOf(app).grantPermissions(p) else shadowOf(app).denyPermissions(p)
    }

    /** The running MeetingService's foreground notification as title and text, or null. */
    fun notification(): Map<String, String?>? = service?.let { shadowOf(it.get()).lastForegroundNotification }?.extras?.let {
        // Title and text come from the extras of the last foreground notification. The result is
        // null when no service or no notification exists.
        mapOf("title" to it.getCharSequence(Notification.EXTRA_TITLE)?.toString(), "text" to it.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    /** Leaves the meeting, closes the activity and the host, resets MeetingCloud. */
    fun stop() {
        // Each teardown step is wrapped so one failure does not skip the rest, and leave is called
        // only when a JS side exists.
        if (::js.isInitialized) runCatching { call("leave") }
        if (::activity.isInitialized) runCatching { activity.pause().stop().destroy() }
        runCatching { (app as ReactApplication).reactHost.destroy() }
        service?.destroy()
        service = null
        // The hook is cleared so a later start installs its own.
        JsBundle.main = null
        MeetingCloud.reset()
        pump()
    }
}
