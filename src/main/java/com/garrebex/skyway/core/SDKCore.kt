package com.garrebex.skyway.core

/** The SDK's build facts. */
object SDKCore {
    const val SDKVersion = "1.0.0"
}
