// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

/** Gets a VideoSource's captured frames and hands its results to the sink. */
public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
