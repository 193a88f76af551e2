package com.garrebex.skyway.core.content

import org.webrtc.AudioProcessingFactory

/**
 * Being an object, this holds one native audio-processing state shared by every caller in the
 * process, so a setter changes it for all users.
 */
internal object AudioProcessingManager : AudioProcessingFactory {
    /**
     * WebRTC calls this to obtain its audio processing module; the Long is a native handle and
     * only has meaning to native code.
     */
    override fun createNative(): Long {
        return nativeCreate()
    }

    /**
     * AudioProcessingManager の echoCancellationMobileMode を変更する
     * @param enabled - true なら echoCancellationMobileMode をオンにする
     */
    fun setEchoCancellerMobileModeEnabled(enabled: Boolean): Boolean {
        // Each setter forwards to native code and returns that call's Boolean unchanged.
        return nativeSetEchoCancellerMobileModeEnabled(enabled)
    }

    /**
     * AudioProcessingManager の echoCancellation を変更する
     * @param enabled - true なら echoCancellation をオンにする
     */
    fun setEchoCancellerEnabled(enabled: Boolean): Boolean {
        return nativeSetEchoCancellerEnabled(enabled)
    }

    /**
     * AudioProcessingManager の noiseSuppression を変更する
     * @param enabled - true なら noiseSuppression をオンにする
     */
    fun setNoiseSuppressionEnabled(enabled: Boolean): Boolean {
        return nativeSetNoiseSuppressionEnabled(enabled)
    }

    /**
     * AudioProcessingManager の gainController1 を変更する
     * @param enabled - true なら gainController1 をオンにする
     */
    fun setGainController1Enabled(enabled: Boolean): Boolean {
        return nativeSetGainController1Enabled(enabled)
    }

    /**
     * AudioProcessingManager の gainController1CompressionGainDb を変更する
     * @param compressionGainDB - デシベルの閾値
     */
    fun setCompressionGainDB(compressionGainDB: Int): Boolean {
        // Passed through as is, with no range check on this side.
        return nativeSetCompressionGainDB(compressionGainDB)
    }

    /**
     * AudioProcessingManager の gainController1TargetLevelDbfs を変更する
     * @param targetLevelDBFS - デシベルの閾値
     */
    fun setTargetLevelDBFS(targetLevelDBFS: Int): Boolean {
        return nativeSetTargetLevelDBFS(targetLevelDBFS)
    }

    /**
     * AudioProcessingManager を破棄する
     */
    fun dispose() {
        // Frees the native state; this singleton object itself stays reachable afterwards.
        nativeDispose()
    }

    private external fun nativeCreate(): Long

    private external fun nativeDispose()

    private external fun nativeSetCompressionGainDB(compressionGainDB: Int): Boolean

    private external fun nativeSetEchoCancellerEnabled(enabled: Boolean): Boolean

    private external fun nativeSetEchoCancellerMobileModeEnabled(enabled: Boolean): Boolean

    private external fun nativeSetGainController1Enabled(enabled: Boolean): Boolean

    private external fun nativeSetNoiseSuppressionEnabled(enabled: Boolean): Boolean

    private external fun nativeSetTargetLevelDBFS(targetLevelDBFS: Int): Boolean
}
