/*
 * Base for local streams, reporting Side.LOCAL and passing the Dto to Stream.
 */
package com.garrebex.skyway.core.content.local

import com.garrebex.skyway.core.content.Stream

abstract class LocalStream internal constructor(dto: Dto) : Stream(dto) {
    override val side: Side
        get() = Side.LOCAL
}
