// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class Builder {
        private AudioProcessingFactory audioProcessingFactory;

        /** The module records by itself here: nothing native takes it. */
        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }

        public Builder setAudioProcessingFactory(AudioProcessingFactory factory) {
            audioProcessingFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (audioProcessingFactory != null) audioProcessingFactory.createNative();
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() { return new Builder(); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public void dispose() {}
}
