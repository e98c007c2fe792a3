/*
 * Stand-in for the device's H.264, H.265 and AAC encoders (a Robolectric shadow of MediaCodec).
 * Nothing is compressed: each frame posted to the input surface becomes one Annex-B access unit of
 * about bitrate/8/fps bytes, each PCM buffer one AAC packet of about bitrate/8 * 1024/samplerate
 * bytes taken from it; the output format carries parameter sets FFmpeg's muxers accept.
 */
package com.pi.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class StubMediaCodec extends ShadowMediaCodec
{
    private static final int VIDEO_BUFFER_SIZE = 1 << 19;

    @RealObject
    private MediaCodec mRealCodec;
    private VideoStub mVideo = null;
    private HandlerThread mFrameThread = null;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder)
    {
        if (encoder && (MediaFormat.MIMETYPE_VIDEO_AVC.equals(name) || MediaFormat.MIMETYPE_VIDEO_HEVC.equals(name))) {
            mVideo = new VideoStub(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(name));
            addEncoder(name, new CodecConfig(VIDEO_BUFFER_SIZE, VIDEO_BUFFER_SIZE, mVideo));
        } else if (encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name)) {
            addEncoder(name, new CodecConfig(8192, 2048, new AacStub()));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    /**
     * A surface on a SurfaceTexture: each frame posted to it is queued as one access unit.
     */
    @Implementation
    protected Surface createInputSurface()
    {
        mFrameThread = new HandlerThread("stub encoder frames");
        mFrameThread.start();
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(t -> queueFrame(), new Handler(mFrameThread.getLooper()));
        return new Surface(texture);
    }

    private void queueFrame()
    {
        try {
            int index = mRealCodec.dequeueInputBuffer(100000);
            if (index < 0) {
                return;
            }
            ByteBuffer buffer = mRealCodec.getInputBuffer(index);
            // surface frames are stamped with the uptime clock that the pusher reads
            long pts = SystemClock.uptimeMillis() * 1000;
            boolean isKeyFrame = mVideo.fill(buffer, pts);
            mRealCodec.queueInputBuffer(index, 0, buffer.position(), pts, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        } catch (IllegalStateException e) {
            // the codec was stopped or released: the frame is lost, as on a device
        }
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values)
    {
        // Only the video bitrate is applied, and other keys such as a sync-frame request are
        // ignored, whereas MediaCodec passes them to the encoder.
        for (int i = 0; i < keys.length; i++) {
            if (mVideo != null && MediaCodec.PARAMETER_KEY_VIDEO_BITRATE.equals(keys[i])) {
                mVideo.bitrate = (Integer) values[i];
            }
        }
    }

    @Implementation
    protected void native_release()
    {
        if (mFrameThread != null) {
            mFrameThread.quitSafely();
            mFrameThread = null;
        }
    }

    /**
     * Access units: an IDR slice for the first frame and once per I-frame interval, else a
     * non-IDR slice, with a payload that holds no start code.
     */
    private static class VideoStub implements CodecConfig.Codec
    {
        final boolean isHevc;
        volatile int bitrate;
        int fps;
        long keyIntervalUs;
        long lastKeyUs = -1;
        int frameCount = 0;

        VideoStub(boolean isHevc)
        {
            this.isHevc = isHevc;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
        {
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            keyIntervalUs = (long) (format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).floatValue() * 1000000);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (isHevc) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(concat(hevcVps(), hevcSps(width, height), hevcPps())));
            } else {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(h264Sps(width, height)));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(h264Pps()));
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out)
        {
            out.put(in);
        }

        boolean fill(ByteBuffer buffer, long pts)
        {
            boolean isKeyFrame = lastKeyUs < 0 || pts - lastKeyUs >= keyIntervalUs;
            if (isKeyFrame) {
                lastKeyUs = pts;
            }
            // The size follows the bitrate alone, e.g. 400000 / 8 / 25 = 2000 bytes, at least 16
            // and at most the 512 KiB buffer, whereas a real encoder's sizes vary with the
            // picture.
            int size = Math.min(Math.max(bitrate / 8 / fps, 16), buffer.capacity());
            buffer.clear();
            buffer.put(new byte[] {0, 0, 0, 1});
            // NAL header, then the start of a slice header: first slice of an I or a P picture
            if (isHevc) {
                buffer.put(isKeyFrame ? new byte[] {0x26, 0x01, (byte) 0xac} : new byte[] {0x02, 0x01, (byte) 0xd0});
            } else {
                buffer.put(isKeyFrame ? new byte[] {0x65, (byte) 0x88, (byte) 0x84} : new byte[] {0x41, (byte) 0x9a, 0x20});
            }
            for (int i = buffer.position(); i < size; i++) {
                buffer.put((byte) (1 + (frameCount + i) % 254));
            }
            frameCount++;
            return isKeyFrame;
        }
    }

    /**
     * One packet per PCM buffer, taken from its bytes; csd-0 is the AAC-LC AudioSpecificConfig.
     */
    private static class AacStub implements CodecConfig.Codec
    {
        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int packetSize;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
        {
            int samplerate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Every packet has the same size, e.g. 64000 / 8 * 1024 / 44100 = 185 bytes, unlike a
            // real AAC encoder, whose packets vary.
            packetSize = format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 * 1024 / samplerate;
            int rateIndex = 0;
            while (rateIndex < RATES.length - 1 && RATES[rateIndex] != samplerate) {
                rateIndex++;
            }
            // object type 2 (AAC-LC) in 5 bits, rate index in 4, channels in 4, 3 zero bits
            int config = (2 << 11) | (rateIndex << 7) | (channels << 3);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (config >> 8), (byte) config}));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out)
        {
            for (int i = 0; i < packetSize; i++) {
                out.put(in.hasRemaining() ? in.get() : 0);
            }
        }
    }

    private static byte[] h264Sps(int width, int height)
    {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits bits = new Bits().u(8, 66).u(8, 0xc0).u(8, 31)   // baseline, constraint_set0/1, level 3.1
                .ue(0).ue(0).ue(2).ue(1).u(1, 0)              // sps id, frame_num bits - 4, poc type 2, 1 ref
                .ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1);
        int cropRight = (mbWidth * 16 - width) / 2;
        int cropBottom = (mbHeight * 16 - height) / 2;
        if (cropRight > 0 || cropBottom > 0) {
            bits.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        } else {
            bits.u(1, 0);
        }
        return bits.u(1, 0).nal(0x67);                        // no VUI
    }

    private static byte[] h264Pps()
    {
        return new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).nal(0x68);
    }

    // general profile_tier_level: Main profile, level 3.1, progressive frames
    private static Bits hevcProfile(Bits bits)
    {
        return bits.u(2, 0).u(1, 0).u(5, 1).u(32, 0x60000000L).u(4, 0b1001).u(44, 0).u(8, 93);
    }

    private static byte[] hevcVps()
    {
        Bits bits = new Bits().u(4, 0).u(1, 1).u(1, 1).u(6, 0).u(3, 0).u(1, 1).u(16, 0xffff);
        return hevcProfile(bits).u(1, 1).ue(1).ue(0).ue(0).u(6, 0).ue(0).u(1, 0).u(1, 0).nal(0x40, 0x01);
    }

    private static byte[] hevcSps(int width, int height)
    {
        int codedWidth = (width + 7) / 8 * 8;
        int codedHeight = (height + 7) / 8 * 8;
        Bits bits = hevcProfile(new Bits().u(4, 0).u(3, 0).u(1, 1)).ue(0).ue(1).ue(codedWidth).ue(codedHeight);
        if (codedWidth != width || codedHeight != height) {
            bits.u(1, 1).ue(0).ue((codedWidth - width) / 2).ue(0).ue((codedHeight - height) / 2);
        } else {
            bits.u(1, 0);
        }
        return bits.ue(0).ue(0).ue(4).u(1, 1).ue(1).ue(0).ue(0)   // 8 bit, poc lsb bits - 4, ordering
                .ue(0).ue(1).ue(0).ue(2).ue(0).ue(0)                 // 8..16 coding blocks, 4..16 transforms
                .u(4, 0).ue(0).u(5, 0).nal(0x42, 0x01);              // no tools, ref sets, VUI or extensions
    }

    private static byte[] hevcPps()
    {
        return new Bits().ue(0).ue(0).u(2, 0).u(3, 0).u(2, 0).ue(0).ue(0).se(0).u(3, 0)
                .se(0).se(0).u(10, 0).ue(0).u(2, 0).nal(0x44, 0x01);
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Bit writer for parameter sets: fixed-length and Exp-Golomb fields, then a NAL unit with start
     * code, header and emulation prevention.
     */
    private static class Bits
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current = 0;
        private int count = 0;

        Bits u(int length, long value)
        {
            for (int i = length - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value)
        {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits se(int value)
        {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] nal(int... header)
        {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(0);
            nal.write(0);
            nal.write(0);
            nal.write(1);
            for (int b : header) {
                nal.write(b);
            }
            int zeros = 0;
            for (byte b : bytes.toByteArray()) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
