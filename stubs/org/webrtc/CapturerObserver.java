// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
