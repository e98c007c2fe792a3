/*
 * Stand-in for the device's microphone (a Robolectric shadow of AudioRecord): a read blocks for
 * the real time its bytes last at the configured rate and channels and gives a 440 Hz tone.
 */
package com.pi.stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class StubAudioRecord
{
    @RealObject
    private AudioRecord mRecord;

    private long mStartNanos;
    private long mFramesRead;

    /**
     * 40 ms of audio; ERROR_BAD_VALUE for settings the microphone can't record.
     */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat)
    {
        int bytesPerSample = bytesPerSample(audioFormat);
        if (bytesPerSample == 0 || sampleRate < 8000 || sampleRate > 48000 || channelCount < 1 || channelCount > 2) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
        return sampleRate / 25 * channelCount * bytesPerSample;
    }

    private static int bytesPerSample(int audioFormat)
    {
        return audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 0;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId)
    {
        mStartNanos = System.nanoTime();
        mFramesRead = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
    {
        int rate = mRecord.getSampleRate();
        int channels = mRecord.getChannelCount();
        int bytesPerSample = bytesPerSample(mRecord.getAudioFormat());
        int frames = sizeInBytes / (channels * bytesPerSample);

        int pos = offsetInBytes;
        for (int frame = 0; frame < frames; frame++) {
            double value = 0.3 * Math.sin(2 * Math.PI * 440 * (mFramesRead + frame) / rate);
            for (int channel = 0; channel < channels; channel++) {
                if (bytesPerSample == 1) {
                    audioData[pos++] = (byte) (128 + value * 127);
                } else {
                    short sample = (short) (value * 32767);
                    audioData[pos++] = (byte) sample;
                    audioData[pos++] = (byte) (sample >> 8);
                }
            }
        }
        mFramesRead += frames;

        // the frames read so far are due at this time since start
        long waitNanos = mStartNanos + mFramesRead * 1000000000L / rate - System.nanoTime();
        // With isBlocking false the call still fills every requested frame and returns at once,
        // while a real AudioRecord in non-blocking mode returns only what has been captured.
        if (isBlocking && waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1000000, (int) (waitNanos % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return pos - offsetInBytes;
    }
}
