// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands its source's frames to every sink while enabled. */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        source.tracks.add(this);
    }

    public void addSink(VideoSink sink) { sinks.addIfAbsent(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        if (!enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override public void dispose() {
        source.tracks.remove(this);
        sinks.clear();
    }
}
