package com.garrebex.skyway.core.webrtc

/**
 * Custom capture processing hooks: initialize with a latency tolerance, then enable or disable.
 */
interface SkyWayAudioDeviceModule {
  fun initializeCustomProcessing(tolerableLatencyMs: Int)
  fun enableCustomProcessing()
  fun disableCustomProcessing()
}
