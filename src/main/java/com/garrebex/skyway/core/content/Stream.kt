package com.garrebex.skyway.core.content

/** A media or data stream; [nativePointer] names it on the native side. */
abstract class Stream(dto: Dto) {
    val id: String = dto.id
    val nativePointer: Long = dto.nativePointer
    abstract val contentType: ContentType
    abstract val side: Side

    /** Frees what the stream holds; nothing by default. */
    open fun dispose() {}

    enum class ContentType { AUDIO, VIDEO, DATA }

    enum class Side { LOCAL, REMOTE }

    /** The native side's `{"id":…,"nativePointer":…}`. */
    data class Dto(val id: String, val nativePointer: Long)
}
