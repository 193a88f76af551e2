/*
 * Calls the meeting SDK's parts directly: encodings parsed from JSON, the data, custom-frame and
 * mic sources, the internal audio processor's fan-out, and the virtual background processor's
 * clamping, pass-through and mask handling. Several tests call join() first so the SDK context is
 * set up. The last test reads private fields by reflection to watch the GPU engine's state.
 */
package jp.zalravia.remoteinspection.sample

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import com.garrebex.skyway.core.content.Encoding
import com.garrebex.skyway.core.content.Stream
import com.garrebex.skyway.core.content.local.source.AudioProcessor
import com.garrebex.skyway.core.content.local.source.AudioSource
import com.garrebex.skyway.core.content.local.source.CustomVideoFrameSource
import com.garrebex.skyway.core.content.local.source.DataSource
import com.garrebex.skyway.core.content.local.source.InternalAudioProcessor
import com.garrebex.skyway.core.content.sink.CustomRenderer
import com.garrebex.skyway.videoprocessors.VirtualBackgroundProcessingConfig
import com.garrebex.skyway.videoprocessors.VirtualBackgroundProcessor
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers.getField
import org.webrtc.JavaI420Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import com.garrebex.skyway.core.content.local.source.VideoFrame as SdkFrame

class SdkCallsTest : AppTest() {
    @Test
    fun encodingsAreReadFromJson() {
        // The second encoding has only an id, so it must equal Encoding("l") with the
        // constructor's defaults.
        val json = """[{"id":"h","maxBitrate":800000,"scaleResolutionDownBy":1.5,"maxFramerate":30},{"id":"l"}]"""
        assertEquals(
            listOf(Encoding("h", 800000, 1.5, 30.0), Encoding("l")),
            Encoding.fromJsonArray(JsonParser.parseString(json).asJsonArray),
        )
    }

    @Test
    fun sourcesMakeStreamsOnceTheContextIsSetUp() {
        // Until join has set up the context, creating a stream throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { DataSource().createStream() }
        join()
        assertEquals(Stream.ContentType.DATA, DataSource().createStream().contentType)
        val source = CustomVideoFrameSource(64, 48)
        // The source already has a texture once it is constructed, read from its private buffer
        // field.
        assertNotEquals(0, getField<TextureBufferImpl>(source, "buffer").textureId)
        val sizes = mutableListOf<Pair<Int, Int>>()
        // The renderer records the size of each frame it is given.
        source.createStream().addRenderer(CustomRenderer().apply { setOnFrameHandler { sizes += it.width to it.height } })
        source.updateFrame(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        // Frames arrive asynchronously, so the test waits for the first one.
        h.runUntil { sizes.isNotEmpty() }
        assertEquals(listOf(64 to 48), sizes)
    }

    @Test
    fun theMicLevelComesFromTheRecordedSamples() {
        // Every sample is 0x2000, a quarter of full scale.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Little-endian 16-bit PCM: even bytes are 0 and odd bytes 0x20, so each sample is
                // 0x2000 = 8192, and 8192 / 32768 = 0.25.
                for (i in offset until offset + size) data[i] = if ((i - offset) % 2 == 1) 0x20 else 0
                return size
            }
        })
        try {
            join()
            val mic = AudioSource.createStream()
            h.runUntil { mic.audioLevel > 0 }
            assertEquals(0.25, mic.audioLevel, 0.01)
            h.call("leave")
            // After leave the level is exactly zero.
            assertEquals(0.0, mic.audioLevel, 0.0)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun theInternalAudioProcessorHandsEachBufferToEveryProcessorAdded() {
        val got = mutableListOf<String>()
        val a = object : AudioProcessor {
            override fun onData(audioFormat: Int, channelCount: Int, sampleRate: Int, buffer: ByteBuffer) { got += "a$sampleRate" }
        }
        val internal = InternalAudioProcessor()
        internal.addAudioProcessor(a)
        // Added twice, so each buffer reaches it twice.
        internal.addAudioProcessor(a)
        internal.onAudioBuffer(2, 1, 48000, ByteBuffer.allocate(4))
        // One remove drops one of the two registrations, so the 16000 buffer still arrives once.
        internal.removeAudioProcessor(a)
        internal.onAudioBuffer(2, 1, 16000, ByteBuffer.allocate(4))
        // After removeAllAudioProcessors the 8000 buffer reaches nothing.
        internal.removeAllAudioProcessors()
        internal.onAudioBuffer(2, 1, 8000, ByteBuffer.allocate(4))
        assertEquals(listOf("a48000", "a48000", "a16000"), got)
    }

    @Test
    fun theVirtualBackgroundProcessorClampsItsSettingsAndPassesFramesWithoutAnEngine() {
        val p = VirtualBackgroundProcessor()
        p.foregroundThreshold = 2f
        p.edgeSoftness = -1f
        p.segmentationIntervalFrames = 500
        // Out-of-range values are clamped: threshold 2 to 1, softness -1 to 0, interval 500 to
        // 100, and below, 0 up to 1.
        assertEquals(listOf(1f, 0f, 100), listOf(p.foregroundThreshold, p.edgeSoftness, p.segmentationIntervalFrames))
        p.segmentationIntervalFrames = 0
        assertEquals(1, p.segmentationIntervalFrames)
        // Built without a config or context there is no engine: a texture frame yields null, and
        // an SDK frame comes back as the same object.
        assertNull(p.onTextureFrameCaptured(VideoFrame(JavaI420Buffer.allocate(4, 4), 0, 0)))
        val frame = SdkFrame(JavaI420Buffer.allocate(4, 4))
        assertSame(frame, p.onFrameCaptured(frame))
    }

    @Test
    fun theMaskIsReusedBetweenSegmentationsAndDroppedWhenInactive() {
        val background = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)
        // Segments every 2 frames, and the app context lets the GPU engine exist.
        val p = VirtualBackgroundProcessor(VirtualBackgroundProcessingConfig(background, segmentationIntervalFrames = 2), h.app)
        val texture = TextureBufferImpl(32, 18, VideoFrame.TextureBuffer.Type.OES, 1, Matrix(), Handler(Looper.getMainLooper()), YuvConverter(), null)
        // Reads the engine's private lastMaskBitmap by reflection.
        fun mask(): Bitmap? = getField(getField<Any>(p, "gpuEngine"), "lastMaskBitmap")
        // The OES input comes out as a new RGB texture, and this first frame makes a mask.
        val out = p.onTextureFrameCaptured(VideoFrame(texture, 90, 0))!!
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, (out.buffer as VideoFrame.TextureBuffer).type)
        val first = mask()!!
        p.onTextureFrameCaptured(VideoFrame(texture, 90, 0))
        // With interval 2, frame 2 reuses frame 1's mask, while frame 3 segments again and
        // replaces it.
        assertSame(first, mask())
        p.onTextureFrameCaptured(VideoFrame(texture, 90, 0))
        assertNotSame(first, mask())
        // Turned off from another thread while a frame holds the engine, the mask stays until it is done.
        val off = synchronized(getField<Any>(getField<Any>(p, "gpuEngine"), "lock")) {
            // join(200) returns after at most 200 ms while the setter still waits on the held
            // lock, so the mask is checked during that wait.
            thread { p.isActive = false }.also { it.join(200); assertNotNull(mask()) }
        }
        // Once the lock is released, the setter finishes.
        off.join()
        val still = VideoFrame(texture, 90, 0)
        assertSame(still, p.onTextureFrameCaptured(still))
        // An inactive processor passes the frame through unchanged and has dropped its mask.
        assertNull(mask())
    }
}
