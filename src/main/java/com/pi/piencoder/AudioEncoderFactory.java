package com.pi.piencoder;

import com.pi.piencoder.ext.IAudioEncoderExt;

public class AudioEncoderFactory
{
    /**
     * An encoder for mime ("audio/mp4a-latm"), or null when the device has no encoder for it. ext
     * is the app's optional extension of the track.
     */
    public static IAudioEncoder createAudioEncoder(String mime, IAudioEncoderExt ext)
    {
        if (!MediaCodecEncoder.hasEncoder(mime)) {
            return null;
        }
        return new MediaCodecAudioEncoder(mime);
    }
}
