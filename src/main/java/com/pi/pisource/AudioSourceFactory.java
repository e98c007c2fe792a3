package com.pi.pisource;

public class AudioSourceFactory
{
    /**
     * A new source of the given type, or null for a type that is not supported.
     */
    public static IAudioSource createAudioSource(IAudioSource.AudioSourceType type)
    {
        if (type == IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC) {
            return new MicAudioSource();
        }
        return null;
    }
}
