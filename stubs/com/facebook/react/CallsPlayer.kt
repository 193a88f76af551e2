// Stands in for the app's JS bundle at the start: plays a calls script (one command a line, `#`
// comments) through the JS side's API. It does call, view, unview and views; the waiting and the
// other commands (wait, peer, room, device, permission, service) go to the program's Stage.
package com.facebook.react

import android.view.View
import android.view.ViewGroup
import com.garrebex.skyway.core.content.Stream
import com.google.gson.GsonBuilder
import jp.co.zalravia.inshare.skywaymeeting.SkywayVideoView
import org.webrtc.SurfaceViewRenderer

class CallsPlayer(private val js: JsSide, private val stage: Stage, private val out: (String) -> Unit = ::println) {
    /** What the program does for the player. */
    interface Stage {
        /** Lets the app run until [done] is true (or a cap); `{ true }` runs it until it is quiet. */
        fun runUntil(done: () -> Boolean)

        /** Runs a command the player does not know (printing through [player]'s say and setting its
         * vars as it needs); false when the program does not know it either. */
        fun command(words: List<String>, player: CallsPlayer): Boolean
    }

    /** `$NAME` in a line is replaced by its value (the stage sets them, e.g. a peer's member id). */
    val vars = mutableMapOf<String, String>()

    init {
        js.addListener(MODULE) { name, body -> say("event" to name, "body" to body) }
    }

    fun say(vararg pairs: Pair<String, Any?>) = out(gson.toJson(short(linkedMapOf(*pairs))))

    fun play(lines: List<String>) {
        for (raw in lines) {
            val line = Regex("\\$(\\w+)").replace(raw.trim()) { vars[it.groupValues[1]] ?: it.value }
            if (line.isEmpty() || line.startsWith("#")) continue
            try {
                run(line)
            } catch (e: Exception) {
                say("line" to line, "error" to (e.message ?: e.toString()))
            }
        }
    }

    private fun run(line: String) {
        val words = line.split(Regex("\\s+"), 3)
        when (words[0]) {
            "call" -> {
                val args = words.getOrNull(2)?.let { gson.fromJson(it, List::class.java) } ?: emptyList<Any?>()
                var done = false
                js.call(MODULE, words[1], args) { s ->
                    done = true
                    if (s.code == null) say("call" to words[1], "result" to s.result)
                    else say("call" to words[1], "error" to linkedMapOf("code" to s.code, "message" to s.message))
                }
                stage.runUntil { done }
            }
            "view" -> {
                @Suppress("UNCHECKED_CAST")
                js.view(words[1], words.getOrNull(2)?.let { gson.fromJson(it, Map::class.java) as Map<String, Any?> } ?: emptyMap())
                stage.runUntil { true }
            }
            "unview" -> {
                js.unview(words[1])
                stage.runUntil { true }
            }
            "views" -> js.views.forEach { (id, v) -> out(gson.toJson(viewState(id, v))) }
            else -> if (!stage.command(line.split(Regex("\\s+")), this)) say("line" to line, "error" to "unknown command")
        }
    }

    companion object {
        const val MODULE = "SkywayMeeting"
        private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

        /** Long strings (a photo's base64) print as their start and length. */
        private fun short(v: Any?): Any? = when (v) {
            is String -> if (v.length > 100) "${v.take(24)}…(${v.length} chars)" else v
            is Map<*, *> -> v.entries.associate { it.key.toString() to short(it.value) }
            is List<*> -> v.map(::short)
            else -> v
        }

        private fun renderer(v: View): SurfaceViewRenderer? = when (v) {
            is SurfaceViewRenderer -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { renderer(v.getChildAt(it)) }
            else -> null
        }

        /**
         * A SkywayVideoView's state: its member, the attached stream's id, and what its WebRTC
         * renderer shows (visible = shown on screen, frames rendered, frame size, rotation and kind, mirror,
         * scaling, z-order overlay, released).
         */
        fun viewState(id: String, view: View): Map<String, Any?> {
            val r = renderer(view)
            val attached = runCatching {
                SkywayVideoView::class.java.getDeclaredField("attached").apply { isAccessible = true }.get(view)
            }.getOrNull()
            return linkedMapOf(
                "id" to id,
                "memberId" to (view as? SkywayVideoView)?.memberId,
                "stream" to (attached as? Stream)?.id,
                "visible" to (r?.isShown == true),
                "frames" to r?.framesRendered,
                "width" to r?.frameWidth,
                "height" to r?.frameHeight,
                "rotation" to r?.frameRotation,
                "frame" to r?.lastFrameType,
                "mirror" to r?.mirror,
                "scaling" to r?.scalingType?.name,
                "overlay" to r?.isZOrderMediaOverlay,
                "released" to r?.isReleased,
            )
        }
    }
}
