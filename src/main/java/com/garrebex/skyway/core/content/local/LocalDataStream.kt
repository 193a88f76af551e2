package com.garrebex.skyway.core.content.local

/** A data stream made by a DataSource. */
class LocalDataStream internal constructor(dto: Dto) : LocalStream(dto) {
    override val contentType: ContentType
        get() = ContentType.DATA
}
