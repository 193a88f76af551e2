// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Owns an AudioRecord (16-bit mono). While it records (the SDK starts and stops it directly), a
 * daemon thread reads 10 ms buffers and hands each to the listener.
 */
public class WebRtcAudioRecord {
    public interface OnAudioBufferListener {
        void onAudioBuffer(int audioFormat, int channelCount, int sampleRate, ByteBuffer buffer);
    }

    private static volatile double lastLevel;
    private final AudioRecord audioRecord;
    private final Thread reader;
    private volatile OnAudioBufferListener onAudioBufferListener;

    WebRtcAudioRecord(int audioSource, int sampleRate, JavaAudioDeviceModule.AudioRecordStateCallback callback) {
        int bytes = sampleRate / 100 * 2;
        int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 2 * bytes));
        reader = new Thread(() -> {
            byte[] data = new byte[bytes];
            boolean was = false;
            while (!Thread.interrupted()) {
                boolean recording = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                if (recording != was && callback != null) {
                    if (recording) callback.onWebRtcAudioRecordStart(); else callback.onWebRtcAudioRecordStop();
                }
                was = recording;
                int n = recording ? audioRecord.read(data, 0, bytes) : 0;
                ByteBuffer buffer = ByteBuffer.wrap(data, 0, Math.max(n, 0)).slice().order(ByteOrder.LITTLE_ENDIAN);
                double sum = 0;
                for (int i = 0; i + 1 < n; i += 2) sum += Math.pow(buffer.getShort(i) / 32768.0, 2);
                lastLevel = n > 1 ? Math.sqrt(sum / (n / 2)) : 0;
                OnAudioBufferListener listener = onAudioBufferListener;
                if (n > 0 && listener != null) listener.onAudioBuffer(AudioFormat.ENCODING_PCM_16BIT, 1, sampleRate, buffer);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            lastLevel = 0;
        }, "AudioRecordThread");
        reader.setDaemon(true);
        reader.start();
    }

    /** RMS (0..1) of the last buffer read; 0 when none. */
    public static double lastRecordedLevel() { return lastLevel; }
    public AudioRecord getAudioRecord() { return audioRecord; }
    public OnAudioBufferListener getOnAudioBufferListener() { return onAudioBufferListener; }
    public void setOnAudioBufferListener(OnAudioBufferListener listener) { onAudioBufferListener = listener; }

    /** Custom processing belongs to the native audio path, which isn't here. */
    public void initializeCustomProcessing(int tolerableLatencyMs) {}
    public void enableCustomProcessing() {}
    public void disableCustomProcessing() {}

    /** Stops the reading thread and releases the record. */
    void release() {
        reader.interrupt();
        try {
            reader.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
    }
}
