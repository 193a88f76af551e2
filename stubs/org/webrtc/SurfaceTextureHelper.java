// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import java.util.concurrent.atomic.AtomicInteger;

/** Owns a thread and an OES texture's SurfaceTexture (no GL here: the texture id is a number). */
public class SurfaceTextureHelper {
    private static final AtomicInteger textures = new AtomicInteger();
    private final HandlerThread thread;
    private final Handler handler;
    final int oesTextureId = textures.incrementAndGet();
    final SurfaceTexture surfaceTexture = new SurfaceTexture(oesTextureId);

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    public Handler getHandler() { return handler; }

    public void dispose() {
        thread.quitSafely();
        surfaceTexture.release();
    }
}
