package com.pi.pisource;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * The microphone through AudioRecord.
 */
class MicAudioSource implements IAudioSource
{
    private static final String TAG = "MicAudioSource";

    private AudioRecord mRecord = null;

    @Override
    public int open(int samplerate, int channels, int bitsPerSample)
    {
        close();

        int channelConfig;
        if (channels == 1) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else if (channels == 2) {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            Log.e(TAG, "can't support channels:" + channels);
            return -1;
        }

        int encoding;
        if (bitsPerSample == 8) {
            encoding = AudioFormat.ENCODING_PCM_8BIT;
        } else if (bitsPerSample == 16) {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            Log.e(TAG, "can't support bits per sample:" + bitsPerSample);
            return -1;
        }

        int minBufferSize = AudioRecord.getMinBufferSize(samplerate, channelConfig, encoding);
        if (minBufferSize <= 0) {
            Log.e(TAG, "get min buffer size failed:" + minBufferSize);
            return -2;
        }
        // a whole number of frames, not below the minimum
        int frameSize = channels * bitsPerSample / 8;
        int bufferSize = (minBufferSize + frameSize - 1) / frameSize * frameSize;

        try {
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, channelConfig, encoding, bufferSize);
            if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mRecord.startRecording();
            }
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "create audio record failed: " + e);
        }
        if (mRecord == null || mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            close();
            return -3;
        }
        return 0;
    }

    @Override
    public int readData(byte[] buffer, int size)
    {
        if (mRecord == null) {
            return -1;
        }
        return mRecord.read(buffer, 0, size);
    }

    @Override
    public void close()
    {
        if (mRecord != null) {
            try {
                mRecord.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
            mRecord.release();
            mRecord = null;
        }
    }
}
