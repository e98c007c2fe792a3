package com.pi.piencoder.ext;

/**
 * Optional extension an app hands to IPusher.addAudioTrackInfo; the pusher keeps it with the track.
 */
public interface IAudioEncoderExt
{
}
