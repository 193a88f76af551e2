/*
 * Subscribes the local member to one publication and passes remote video to MeetingSession for
 * display. gen is checked against MeetingSession.generation after the await and inside the
 * callback, so late results from an earlier session are dropped. subscribed holds the publication
 * IDs that are still wanted. A failure removes the ID and emits an error unless the generation has
 * changed.
 */
package jp.co.zalravia.inshare.skywaymeeting

import com.garrebex.skyway.core.content.Stream
import com.garrebex.skyway.core.content.remote.RemoteVideoStream
import com.garrebex.skyway.room.member.LocalRoomMember

/**
 * 公開を購読し、映像なら表示に回す。失敗したら購読中の一覧から外してエラーを通知する。
 */
internal suspend fun subscribeIfNeeded(
    member: LocalRoomMember,
    publicationId: String,
    gen: Int,
    memberId: String,
    screen: Boolean,
) {
    try {
        // A null subscription is turned into an exception so that it takes the same failure path
        // as a thrown error.
        val subscription = member.subscribe(publicationId)
            ?: throw MeetingException("映像・音声を受けられませんでした")
        // await の後、離れていたり、もう購読中でなかったりしたらここで終わる
        if (gen != MeetingSession.generation || !MeetingSession.subscribed.containsKey(publicationId)) return

        val stream = subscription.stream
        // Other streams get no display handling here; only the member list is sent out again.
        if (stream is RemoteVideoStream) {
            MeetingSession.gotVideo(memberId, screen, stream)
        } else if (stream == null &&
            subscription.contentType == Stream.ContentType.VIDEO
        ) {
            // ストリームがまだ付いていないときはハンドラを待つ
            subscription.setOnStreamAttachedHandler { s ->
                MeetingSession.main.post {
                    // The checks are repeated because the handler may run long after subscribe
                    // returned.
                    if (gen == MeetingSession.generation && MeetingSession.subscribed.containsKey(publicationId)) {
                        if (s is RemoteVideoStream) MeetingSession.gotVideo(memberId, screen, s)
                    }
                }
            }
        }
        MeetingSession.emitMembers()
    } catch (e: Exception) {
        // A failure from a stale generation must not change the current subscribed map or show an
        // error.
        if (gen != MeetingSession.generation) return
        MeetingSession.subscribed.remove(publicationId)
        MeetingSession.emitError("subscribe-failed", e.message ?: e.toString())
    }
}
