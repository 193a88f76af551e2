package com.garrebex.skyway.core.channel

import com.garrebex.skyway.core.channel.member.Member
import com.garrebex.skyway.core.content.Stream

/** A member's subscription to a publication; [stream] is null for audio (the native side plays it). */
class Subscription internal constructor(
    val id: String,
    val subscriber: Member,
    val publication: Publication,
    val contentType: Stream.ContentType,
    val stream: Stream?,
) {
    /** Called with a stream that arrives after the subscription was made. */
    @Volatile
    var onStreamAttachedHandler: ((Stream) -> Unit)? = null
}
