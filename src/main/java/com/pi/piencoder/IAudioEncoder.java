package com.pi.piencoder;

/**
 * PCM in, raw AAC frames (no ADTS header) out; timestamps in microseconds.
 */
public interface IAudioEncoder
{
    public static class AudioPts
    {
        public long pts;
    }

    /**
     * Returns 0 on success, negative on failure. Can be called again after close().
     */
    int open(int samplerate, int channels, int bitsPerSample, int bitrate);

    /**
     * The AudioSpecificConfig, or null when the encoder has not reported it.
     */
    byte[] getExtradata();

    /**
     * Returns 0 when the data is taken, 1 when no input buffer is free (retry the same data),
     * negative on error.
     */
    int encode(byte[] data, int size, long pts);

    /**
     * Copies one encoded frame and returns its size; 0 when none is ready, negative on error.
     */
    int getOutput(byte[] outBuffer, AudioPts outPts);

    void close();
}
