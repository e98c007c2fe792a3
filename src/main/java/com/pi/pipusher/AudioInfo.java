/*
 * Plain per-track audio settings: format, bitrate, encoder id, extradata, source type and encoder
 * extension; AudioProcess reads the format and bitrate fields when reopening.
 */
package com.pi.pipusher;

import com.pi.piencoder.ext.IAudioEncoderExt;
import com.pi.pisource.IAudioSource;

class AudioInfo {
    int             samplerate; // sample rate e.g. 44100/16000 etc
    int             channels;
    int             bitsPerSample;
    int             bitrate;
    String          encoderID;
    byte[]          extradata;

    IAudioSource.AudioSourceType sourceType;
    IAudioEncoderExt audioSourceExt;
}
