/*
 * Turns the native side's stream descriptions into stream objects. Every path ends in `dto`, which
 * reads `id` and `nativePointer` from a JSON object. Local video and audio streams first hand
 * their webrtc track to the native side and wrap the JSON it returns. A data stream wraps JSON
 * supplied by the caller.
 */
package com.garrebex.skyway.core.content

import com.garrebex.skyway.core.content.local.LocalAudioStream
import com.garrebex.skyway.core.content.local.LocalDataStream
import com.garrebex.skyway.core.content.local.LocalVideoStream
import com.garrebex.skyway.core.content.local.source.AudioSource
import com.garrebex.skyway.core.content.local.source.VideoSource
import com.garrebex.skyway.core.content.remote.RemoteVideoStream
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

/** Makes stream objects over the native side's streams. */
internal object Factory {
    fun createLocalDataStream(dtoJson: String): LocalDataStream = LocalDataStream(dto(dtoJson))

    fun createLocalVideoStream(source: VideoSource, track: VideoTrack): LocalVideoStream =
        LocalVideoStream(source, track, dto(nativeCreateVideoStream(track)))

    fun createLocalAudioStream(source: AudioSource, track: AudioTrack): LocalAudioStream =
        LocalAudioStream(source, track, dto(nativeCreateAudioStream(track)))

    /**
     * The stream of a subscription: a video one gets a [RemoteVideoStream]; audio is played by
     * the native side and has no object.
     */
    fun createRemoteStream(contentType: Stream.ContentType, json: JsonElement?): Stream? =
        if (contentType == Stream.ContentType.VIDEO && json != null && json.isJsonObject) {
            // The null and object checks above keep `dto` from throwing when the subscription has
            // no stream object.
            RemoteVideoStream(dto(json))
        } else null

    private fun dto(json: String): Stream.Dto = dto(JsonParser.parseString(json))

    /**
     * Throws when the element isn't an object or lacks either field.
     */
    private fun dto(o: JsonElement): Stream.Dto =
        Stream.Dto(o.asJsonObject["id"].asString, o.asJsonObject["nativePointer"].asLong)

    private external fun nativeCreateVideoStream(track: VideoTrack): String

    private external fun nativeCreateAudioStream(track: AudioTrack): String
}
