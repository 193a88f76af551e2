// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;

/** Records through its WebRtcAudioRecord; playback is the native side's, so output settings do nothing. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();
        void onWebRtcAudioRecordStop();
    }

    public static class Builder {
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private int inputSampleRate = 48000;
        private AudioRecordStateCallback callback;

        public Builder setAudioSource(int audioSource) { this.audioSource = audioSource; return this; }
        public Builder setAudioAttributes(AudioAttributes audioAttributes) { return this; }
        public Builder setInputSampleRate(int sampleRate) { inputSampleRate = sampleRate; return this; }
        public Builder setOutputSampleRate(int sampleRate) { return this; }
        /**
         * Ignored here, whereas the library enables the platform's echo canceler and noise
         * suppressor when asked and available.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { this.callback = callback; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(new WebRtcAudioRecord(audioSource, inputSampleRate, callback));
        }
    }

    private final WebRtcAudioRecord audioInput;

    private JavaAudioDeviceModule(WebRtcAudioRecord audioInput) { this.audioInput = audioInput; }
    public static Builder builder(Context context) { return new Builder(); }
    public WebRtcAudioRecord getAudioInput() { return audioInput; }
    public void setPreferredInputDevice(AudioDeviceInfo device) { audioInput.getAudioRecord().setPreferredDevice(device); }
    /**
     * Always 0 here; the library creates its native module on the first call and returns its
     * address.
     */
    @Override public long getNativeAudioDeviceModulePointer() { return 0; }
    @Override public void release() { audioInput.release(); }
}
