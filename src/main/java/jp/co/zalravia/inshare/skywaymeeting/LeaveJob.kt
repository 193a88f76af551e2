/*
 * Tears down a meeting in a fixed order: the member leaves the room, then the room is disposed,
 * the camera stopped, local video disposed, the microphone stopped, speaker mode turned off, and
 * the SkyWay context disposed. Each step is wrapped in runCatching, so one failure does not skip
 * the steps after it; only a failed member leave is logged.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.content.Context
import android.util.Log

import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.content.local.source.AudioSource
import com.garrebex.skyway.core.content.sink.AudioSink
import com.garrebex.skyway.room.Room
import com.garrebex.skyway.room.member.LocalRoomMember

import kotlinx.coroutines.Job

/**
 * [MeetingSession.leave] のコルーチン本体。
 */
internal suspend fun leaveJob(
    previous: Job?,
    member: LocalRoomMember?,
    room: Room?,
    hadMic: Boolean,
    hadContext: Boolean,
    ctx: Context?,
    video: LocalVideoStream?,
) {
    // Waiting for the earlier job to finish keeps two teardowns from running over the same objects
    // at once.
    previous?.join()

    if (member != null) {
        runCatching { member.leave() }.onFailure { Log.w("SkywayMeeting", "leave", it) }
    }
    if (room != null) {
        runCatching { room.dispose() }
    }
    MeetingSession.stopCamera()
    if (video != null) {
        runCatching { video.dispose() }
    }
    if (hadMic) {
        runCatching { AudioSource.stop() }
    }
    // Speaker mode is only turned off when a context was held and a Context is available to pass
    // in.
    if (hadContext && ctx != null) {
        runCatching { AudioSink.disableSpeakerMode(ctx) }
    }
    // The shared context is only disposed while it is set up.
    if (SkyWayContext.isSetup()) {
        runCatching { SkyWayContext.dispose() }
    }
}
