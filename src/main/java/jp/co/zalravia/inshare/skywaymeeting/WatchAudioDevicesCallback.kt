/*
 * Routes audio again whenever an audio device is added or removed, such as earphones being plugged
 * in or out; nothing happens while no member is set.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

/** イヤホンの抜き差しに追従する。 */
class WatchAudioDevicesCallback : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        if (MeetingSession.member != null) MeetingSession.routeAudio()
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        if (MeetingSession.member != null) MeetingSession.routeAudio()
    }
}
