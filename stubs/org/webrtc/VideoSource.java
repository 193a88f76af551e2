// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Captured frames go through its VideoProcessor, when set, then to its tracks. */
public class VideoSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor processor;
    private final VideoSink toTracks = frame -> {
        for (VideoTrack track : tracks) track.deliver(frame);
    };
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}

        @Override public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor p = processor;
            if (p != null) p.onFrameCaptured(frame); else toTracks.onFrame(frame);
        }
    };

    VideoSource() {}
    public CapturerObserver getCapturerObserver() { return observer; }

    public void setVideoProcessor(VideoProcessor newProcessor) {
        if (processor != null) processor.setSink(null);
        if (newProcessor != null) newProcessor.setSink(toTracks);
        processor = newProcessor;
    }

    public void dispose() {
        setVideoProcessor(null);
        tracks.clear();
    }
}
