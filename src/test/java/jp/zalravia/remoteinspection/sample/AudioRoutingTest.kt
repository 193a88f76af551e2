/*
 * Checks which output the meeting routes audio to as devices are plugged and unplugged: bluetooth,
 * then wired, then USB, then the speaker. Outside a meeting nothing is routed.
 */
package jp.zalravia.remoteinspection.sample

import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_USB_HEADSET
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioRoutingTest : AppTest() {
    /**
     * Replaces the plugged outputs with the given ones and returns the resulting communication
     * device type, or null when none is set.
     */
    private fun route(vararg plugged: String): Int? {
        h.output(*plugged)
        return h.audio.communicationDevice?.type
    }

    @Test
    fun audioGoesToBluetoothThenWiredThenUsbThenTheSpeaker() {
        // Plugged before joining, so the join itself picks the USB headset.
        h.output("usb_headset")
        join()
        assertEquals(TYPE_USB_HEADSET, h.audio.communicationDevice?.type)
        assertEquals(TYPE_WIRED_HEADPHONES, route("usb_headset", "wired_headphones"))
        assertEquals(TYPE_BLUETOOTH_SCO, route("usb_headset", "wired_headphones", "bluetooth_sco"))
        assertEquals(TYPE_WIRED_HEADPHONES, route("wired_headphones"))
        // "none" leaves no external output, so audio falls back to the built-in speaker.
        assertEquals(TYPE_BUILTIN_SPEAKER, route("none"))
        h.call("leave")
        // Outside a meeting a plug changes nothing.
        assertEquals(null, route("bluetooth_sco"))
    }
}
