package com.pi.piencoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder fed with PCM buffers.
 */
class MediaCodecAudioEncoder extends MediaCodecEncoder implements IAudioEncoder
{
    private static final String TAG = "MediaCodecAudioEncoder";

    MediaCodecAudioEncoder(String mime)
    {
        super(mime);
    }

    @Override
    public int open(int samplerate, int channels, int bitsPerSample, int bitrate)
    {
        MediaFormat format = MediaFormat.createAudioFormat(mMime, samplerate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        return startCodec(format);
    }

    @Override
    public byte[] getExtradata()
    {
        return waitCodecConfig("csd-0");
    }

    @Override
    public int encode(byte[] data, int size, long pts)
    {
        if (mCodec == null) {
            return -1;
        }
        try {
            int index = mCodec.dequeueInputBuffer(10000);
            if (index < 0) {
                return 1;
            }
            ByteBuffer buffer = mCodec.getInputBuffer(index);
            buffer.clear();
            if (size > buffer.remaining()) {
                Log.e(TAG, "input too large: " + size + " > " + buffer.remaining());
                mCodec.queueInputBuffer(index, 0, 0, pts, 0);
                return -2;
            }
            buffer.put(data, 0, size);
            mCodec.queueInputBuffer(index, 0, size, pts, 0);
            return 0;
        } catch (IllegalStateException e) {
            Log.e(TAG, "encode failed: " + e);
            return -1;
        }
    }

    @Override
    public int getOutput(byte[] outBuffer, AudioPts outPts)
    {
        int size = readOutput(outBuffer, 0);
        if (size > 0) {
            outPts.pts = mInfo.presentationTimeUs;
        }
        return size;
    }
}
