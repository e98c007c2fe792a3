package com.pi.piencoder;

public class VideoEncoderFactory
{
    /**
     * A surface-input encoder for mime ("video/avc" or "video/hevc"), or null when the device has
     * no encoder for it.
     */
    public static IVideoEncoder createVideoEncoder(String mime)
    {
        if (!MediaCodecEncoder.hasEncoder(mime)) {
            return null;
        }
        return new MediaCodecVideoEncoder(mime);
    }
}
