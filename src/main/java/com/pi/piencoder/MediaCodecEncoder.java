package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * What the audio and video encoders share: one MediaCodec in synchronous mode, its output
 * format and the copy of its output buffers.
 */
abstract class MediaCodecEncoder
{
    private static final String TAG = "MediaCodecEncoder";

    protected final String mMime;
    protected MediaCodec   mCodec = null;
    protected final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    // set when the codec reports INFO_OUTPUT_FORMAT_CHANGED
    private MediaFormat mChangedFormat = null;
    // an output buffer dequeued while waiting for the format, handed out first
    private int mPendingIndex = -1;

    MediaCodecEncoder(String mime)
    {
        mMime = mime;
    }

    /**
     * Whether the device lists an encoder for mime.
     */
    static boolean hasEncoder(String mime)
    {
        if (mime == null) {
            return false;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes a new codec, configures it with format and starts it; 0 on success, -1 on failure.
     */
    protected int startCodec(MediaFormat format)
    {
        close();
        try {
            mCodec = MediaCodec.createEncoderByType(mMime);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            onConfigured(mCodec);
            mCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "open " + mMime + " encoder failed: " + e);
            close();
            return -1;
        }
        return 0;
    }

    /**
     * Called between configure and start.
     */
    protected void onConfigured(MediaCodec codec)
    {
    }

    private int nextOutput(long timeoutUs)
    {
        if (mPendingIndex >= 0) {
            int index = mPendingIndex;
            mPendingIndex = -1;
            return index;
        }
        int index = mCodec.dequeueOutputBuffer(mInfo, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mChangedFormat = mCodec.getOutputFormat();
        }
        return index;
    }

    /**
     * Waits up to 2 s for the output format and returns its buffers under keys joined, or null.
     */
    protected byte[] waitCodecConfig(String... keys)
    {
        if (mCodec == null) {
            return null;
        }
        try {
            for (int i = 0; i < 200 && mChangedFormat == null && mPendingIndex < 0; i++) {
                int index = nextOutput(10000);
                if (index >= 0) {
                    mPendingIndex = index;
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "wait output format failed: " + e);
            return null;
        }
        if (mChangedFormat == null) {
            return null;
        }

        ByteArrayOutputStream config = new ByteArrayOutputStream();
        for (String key : keys) {
            ByteBuffer csd = mChangedFormat.getByteBuffer(key);
            if (csd != null) {
                byte[] bytes = new byte[csd.remaining()];
                csd.duplicate().get(bytes);
                config.write(bytes, 0, bytes.length);
            }
        }
        return config.size() > 0 ? config.toByteArray() : null;
    }

    /**
     * Copies the next encoded buffer into out, leaving its details in mInfo; returns its size, 0
     * when none comes within timeoutUs, negative on error. Codec-config buffers are skipped.
     */
    protected int readOutput(byte[] out, long timeoutUs)
    {
        if (mCodec == null) {
            return -1;
        }
        try {
            while (true) {
                int index = nextOutput(timeoutUs);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    continue;
                }
                if (index < 0) {
                    return 0;
                }
                int size = mInfo.size;
                boolean isConfig = (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!isConfig && size > 0 && size <= out.length) {
                    ByteBuffer buffer = mCodec.getOutputBuffer(index);
                    buffer.position(mInfo.offset);
                    buffer.get(out, 0, size);
                }
                mCodec.releaseOutputBuffer(index, false);
                if (isConfig || size <= 0) {
                    continue;
                }
                if (size > out.length) {
                    Log.e(TAG, "output buffer too small: " + size + " > " + out.length);
                    return -2;
                }
                return size;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "get output failed: " + e);
            return -1;
        }
    }

    public void stop()
    {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
        }
    }

    public void close()
    {
        if (mCodec != null) {
            stop();
            mCodec.release();
            mCodec = null;
        }
        mChangedFormat = null;
        mPendingIndex = -1;
    }
}
