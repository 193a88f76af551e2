// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

/** Audio is played and recorded by the audio device module; the track only names it. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {}
}
