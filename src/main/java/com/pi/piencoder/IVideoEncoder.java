package com.pi.piencoder;

import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

/**
 * Surface in, Annex-B access units out; timestamps in microseconds on the codec's clock.
 */
public interface IVideoEncoder
{
    public static class DataInfo
    {
        public long    pts;
        public boolean isKeyFrame;
    }

    /**
     * Returns 0 on success, negative on failure. Each open makes a new codec and input surface.
     */
    int open(int width, int height, int fps, int bitrate);

    Surface getInputSurface();

    /**
     * The parameter sets with start codes, or null when the encoder never reported them.
     */
    byte[] getExtradata();

    MediaFormat getOutputFormat();

    /**
     * Copies one access unit and returns its length; 0 when none is ready, negative on error.
     */
    int getOutput(byte[] outBuffer, DataInfo outInfo);

    void setParameters(Bundle params);

    void stop();

    void close();
}
