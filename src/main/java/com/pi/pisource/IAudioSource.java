package com.pi.pisource;

/**
 * A PCM audio source.
 */
public interface IAudioSource
{
    public enum AudioSourceType
    {
        AUDIO_SOURCE_TYPE_MIC,
    };

    /**
     * Returns 0 on success, negative on failure. Can be called again after close().
     */
    int open(int samplerate, int channels, int bitsPerSample);

    /**
     * Reads up to size bytes of PCM, blocking; returns the count, negative on error.
     */
    int readData(byte[] buffer, int size);

    void close();
}
