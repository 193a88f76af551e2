/*
 * Builds and holds one WebRTC Java audio device module from optional settings, and links its audio
 * input to AudioSource's internal processor. setup must run first, because every other method goes
 * through audioDeviceModule, which stays null until then and makes those calls do nothing. The
 * recording calls also require WebRTCManager to report that it is set up.
 */
package com.garrebex.skyway.core.webrtc

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import com.garrebex.skyway.core.content.local.source.AudioSource
import org.webrtc.audio.JavaAudioDeviceModule
import kotlin.math.max

internal object JavaAudioDeviceModuleWrapper: SkyWayAudioDeviceModule {
  private const val LOWEST_AUDIO_SAMPLE_RATE = 16000

  /**
   * Set by setup and replaced on each later call; null before then.
   */
  var audioDeviceModule: JavaAudioDeviceModule? = null

  fun setup(
    context: Context,
    audioSource: Int?,
    audioAttributes: AudioAttributes?,
    audioInputSampleRate: Int?,
    audioOutputSampleRate: Int?,
    useHardwareAcousticEchoCanceler: Boolean,
    useHardwareNoiseSuppressor: Boolean
  ) {
    val adm = JavaAudioDeviceModule.builder(context).apply {
      setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
        // WebRTC can start the recorder by itself. If AudioSource has not started, this stops it
        // again so that no audio is captured.
        override fun onWebRtcAudioRecordStart() {
          if (AudioSource.isStarted().not()) {
            // if recording is already stopped, stop audio record
            AudioSource.stop()
          }
        }

        override fun onWebRtcAudioRecordStop() {}
      })
      // A null option is skipped, so the builder's default is used.
      audioSource?.let {
        setAudioSource(it)
      }
      audioAttributes?.let {
        setAudioAttributes(it)
      }
      // For example, 8000 is raised to 16000, while 48000 is passed unchanged.
      audioInputSampleRate?.let {
        // sample rates below 16000 are raised to the lowest supported rate
        setInputSampleRate(max(LOWEST_AUDIO_SAMPLE_RATE, it))
      }
      audioOutputSampleRate?.let {
        setOutputSampleRate(it)
      }
      setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler)
      setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor)
    }.createAudioDeviceModule()

    audioDeviceModule = adm
    // Captured buffers go to AudioSource's processor. This is skipped when the module or its input
    // is null.
    adm?.audioInput?.run {
      onAudioBufferListener = AudioSource.getInternalAudioProcessor()
    }
  }


  /**
   * Initialize audio processing on mobile devices
   */
  override fun initializeCustomProcessing(tolerableLatencyMs: Int) {
    audioDeviceModule?.run {
      audioInput?.initializeCustomProcessing(tolerableLatencyMs)
    }
  }

  /**
   * Enable audio processing on mobile devices
   */
  override fun enableCustomProcessing() {
    audioDeviceModule?.run {
      audioInput?.enableCustomProcessing()
    }
  }

  /**
   * Disable audio processing on mobile devices
   */
  override fun disableCustomProcessing() {
    audioDeviceModule?.run {
      audioInput?.disableCustomProcessing()
    }
  }

  /**
   * Start recording audio
   */
  fun startRecording() {
    // Throws before the recorder is touched if WebRTCManager is not set up, even when
    // audioDeviceModule exists.
    if (!WebRTCManager.isSetup()) {
      throw IllegalStateException("Please setup first")
    }
    audioDeviceModule?.run {
      audioInput?.audioRecord?.startRecording()
    }
  }

  /**
   * Stop recording audio
   */
  fun stopRecording() {
    if (!WebRTCManager.isSetup()) {
      throw IllegalStateException("Please setup first")
    }
    audioDeviceModule?.run {
      audioInput?.audioRecord?.stop()
    }
  }

  fun setPreferredInputDevice(audioDeviceInfo: AudioDeviceInfo) {
    audioDeviceModule?.setPreferredInputDevice(audioDeviceInfo)
  }
}
