/*
 * Chooses where call audio plays through `AudioManager`. From API level 31 (`VERSION_CODES.S`) it
 * picks a communication device; before that it uses the speakerphone and Bluetooth SCO switches.
 * Both paths set `MODE_IN_COMMUNICATION`, and `disableSpeakerMode` clears the route and returns to
 * `MODE_NORMAL`.
 */
package com.garrebex.skyway.core.content.sink

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Routes the call's audio output. */
object AudioSink {
    /**
     * Routes output to the device of [deviceType] (an AudioDeviceInfo type); false when there is
     * none or it can't be chosen.
     */
    @Suppress("DEPRECATION")
    fun enableSpeakerMode(context: Context, deviceType: Int): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only devices offered for communication count; if none has the type, nothing is
            // changed and false is returned.
            val device = am.availableCommunicationDevices.firstOrNull { it.type == deviceType }
                ?: return false
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            return am.setCommunicationDevice(device)
        }
        // On older versions, the check runs over all output devices, and the mode is left as it
        // was when no device of the type is found.
        if (am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).none { it.type == deviceType }) return false
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // SCO is started for a Bluetooth SCO device and stopped for any other route. The
        // speakerphone flag is on only for the built-in speaker, so for example
        // `TYPE_BUILTIN_EARPIECE` turns both off.
        val sco = deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        if (sco) am.startBluetoothSco() else am.stopBluetoothSco()
        am.isBluetoothScoOn = sco
        am.isSpeakerphoneOn = deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        return true
    }

    /** Clears the routing and restores MODE_NORMAL. */
    @Suppress("DEPRECATION")
    fun disableSpeakerMode(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice()
        } else {
            am.stopBluetoothSco()
            am.isBluetoothScoOn = false
            am.isSpeakerphoneOn = false
        }
        am.mode = AudioManager.MODE_NORMAL
    }
}
