package com.pi.piwriterproxy;

/**
 * Muxes encoded tracks and sends them to every declared output. Tracks and outputs are declared
 * before open(); close() forgets them, so a reopen declares them again.
 */
public interface IWriterProxy
{
    void setCallback(IWriterStateCallback callback);

    /**
     * mime is "video/avc" or "video/hevc"; extradata holds the parameter sets with start codes.
     */
    int addVideoTrackInfo(int index, String mime, int width, int height, int fps, int bitrate, byte[] extradata, int extradataLen);

    /**
     * mime is "audio/mp4a-latm"; extradata is the AudioSpecificConfig.
     */
    int addAudioTrackInfo(int index, String mime, int samplerate, int channels, int bitsPerSample, int bitrate, byte[] extradata, int extradataLen);

    int addOutput(String type, String url, int timeoutMillSec);

    int addOutputWithAuth(String type, String url, int timeoutMillSec, String user, String password);

    /**
     * blockDuration in seconds: 0 writes one file, above 0 cuts the recording at key frames.
     */
    int addOutputFile(String type, String url, int blockDuration);

    int open();

    /**
     * streamType 1 is video, 2 audio; index is the track within its kind; pts in microseconds.
     * Returns 0 when queued, 2001 while a tcp output has no client, -5001 while not open and a
     * negative code once sending has failed.
     */
    int write(int streamType, int index, byte[] data, int size, long pts, boolean isKeyFrame);

    /**
     * Bytes sent since the previous call; negative while not open.
     */
    long getSendSpeed();

    /**
     * Bytes accepted by write since the previous call; negative while not open.
     */
    long getInInQueueSpeed();

    /**
     * The mp4 output goes on in a new file at path from the next video key frame.
     */
    int setOutputPath(String path);

    void close();
}
