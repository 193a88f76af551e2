/*
 * Creates local data streams by getting a stream id from native code and passing it to the factory
 * to wrap.
 */
package com.garrebex.skyway.core.content.local.source

import com.garrebex.skyway.core.SkyWayContext
import com.garrebex.skyway.core.content.Factory
import com.garrebex.skyway.core.content.local.LocalDataStream

public class DataSource {

    /**
     * Create a [LocalDataStream]
     */
    public fun createStream(): LocalDataStream {
        // Stops before the native call when the context has not been set up.
        if (!SkyWayContext.isSetup()) throw IllegalStateException("Please setup SkyWayContext first")

        val streamId = nativeCreateDataStream()
        return Factory.createLocalDataStream(streamId)
    }

    private external fun nativeCreateDataStream(): String
}
