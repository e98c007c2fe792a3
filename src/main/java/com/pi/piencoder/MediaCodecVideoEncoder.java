package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

/**
 * H.264 / H.265 encoder fed through its input surface.
 */
class MediaCodecVideoEncoder extends MediaCodecEncoder implements IVideoEncoder
{
    private static final String TAG = "MediaCodecVideoEncoder";

    private Surface mInputSurface = null;

    MediaCodecVideoEncoder(String mime)
    {
        super(mime);
    }

    @Override
    public int open(int width, int height, int fps, int bitrate)
    {
        MediaFormat format = MediaFormat.createVideoFormat(mMime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return startCodec(format);
    }

    @Override
    protected void onConfigured(MediaCodec codec)
    {
        mInputSurface = codec.createInputSurface();
    }

    @Override
    public Surface getInputSurface()
    {
        return mInputSurface;
    }

    @Override
    public byte[] getExtradata()
    {
        // H.264: SPS in csd-0, PPS in csd-1; H.265: VPS, SPS and PPS all in csd-0
        return waitCodecConfig("csd-0", "csd-1");
    }

    @Override
    public MediaFormat getOutputFormat()
    {
        if (mCodec == null) {
            return null;
        }
        try {
            return mCodec.getOutputFormat();
        } catch (IllegalStateException e) {
            Log.e(TAG, "get output format failed: " + e);
            return null;
        }
    }

    @Override
    public int getOutput(byte[] outBuffer, DataInfo outInfo)
    {
        int size = readOutput(outBuffer, 10000);
        if (size > 0) {
            outInfo.pts = mInfo.presentationTimeUs;
            outInfo.isKeyFrame = (mInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        }
        return size;
    }

    @Override
    public void setParameters(Bundle params)
    {
        if (mCodec == null) {
            return;
        }
        try {
            mCodec.setParameters(params);
        } catch (IllegalStateException e) {
            Log.e(TAG, "set parameters failed: " + e);
        }
    }

    @Override
    public void close()
    {
        super.close();
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }
}
