/*
 * Collects audio track, video track and output settings while the pusher is READY, then start()
 * runs the push thread, which builds audio sources and encoders, video encoders, a video write
 * worker and a writer from those settings. The push thread starts encode and audio workers and
 * then polls about every 10 ms until the state becomes STOPPED. On each poll it reports worker
 * errors, turns PAUSED/RUNNING changes into pause and resume calls, reopens the writer on request
 * and samples writer byte counts to rate the network. On stop it stops and joins the workers,
 * closes every resource, clears all settings and returns the state to READY. The volatile state
 * field is shared between the caller's threads and the push thread, so the add and set methods
 * must be called before start().
 */
package com.pi.pipusher;

import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.pi.piencoder.AudioEncoderFactory;
import com.pi.piencoder.IAudioEncoder;
import com.pi.piencoder.IVideoEncoder;
import com.pi.piencoder.VideoEncoderFactory;
import com.pi.piencoder.ext.IAudioEncoderExt;
import com.pi.pipusher.IPusherStateListerner.PusherState;
import com.pi.pisource.AudioSourceFactory;
import com.pi.pisource.IAudioSource;
import com.pi.piwriterproxy.IWriterProxy;
import com.pi.piwriterproxy.IWriterStateCallback;
import com.pi.piwriterproxy.PiWriterProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Pusher implements IPusher, Runnable {
    private String TAG = "pusher";

    static final String VERSION = "3.4.1";
    /**
     * When true, run() starts a logcat file capture at its beginning and stops it at its end.
     */
    private static final boolean LOGCAT = false;

    private IPusherEncodeVideoListerner mEncodeVideoListerner = null;
    private IPusherStateListerner mStateListerner = null;
    /**
     * Created fresh by each start() and handed to the workers; the push loop reads and clears its
     * error code, and run() drops it on exit.
     */
    private PusherStateExListerner mInternalListerner = null;

    /**
     * Track and output settings added while READY; close() clears all three lists at the end of
     * each run, so they must be added again before the next start().
     */
    private List<VideoInfo> mVideoInfoList = new ArrayList<>();
    private List<AudioInfo> mAudioInfoList = new ArrayList<>();
    private List<OutputInfo> mOutputInfoList = new ArrayList<>();
    /**
     * Filled by init() in the same order as the info lists: each audio info adds one source and
     * then one encoder. close() closes and clears them all.
     */
    private List<IVideoEncoder> mVideoEncoderList = new ArrayList<>();
    private List<IAudioEncoder> mAudioEncoderList = new ArrayList<>();
    private List<IAudioSource> mAudioSourceList = new ArrayList<>();
    /**
     * Created in init(), closed and re-initialised by reopenWriter() on reconnect, and closed and
     * set to null by close().
     */
    private IWriterProxy mWriter = null;

    /**
     * Wall-clock time in microseconds taken when the push thread starts; handed to the write and
     * audio workers as their time reference.
     */
    private long mSystemReferencePts = 0;
    /**
     * Wall-clock microseconds at device uptime zero, e.g. 1,000,000,000 µs now minus 5,000,000 µs
     * of uptime gives 995,000,000.
     */
    private long mSystemRunstartUtc = 0;

    /**
     * Set by reconnectServer(); the push loop acts on it only while RUNNING and then clears it.
     */
    private boolean mNeedReopenWriter = false;
    /**
     * Set by cleanResource() and cleared by resume(); passed to the workers' pause() when the loop
     * sees the move to PAUSED.
     */
    private boolean mIsNeedReleaseResource = false;

    /**
     * Volatile because caller threads write it while the push thread polls it; close() sets it
     * back to READY.
     */
    private volatile PusherState mState = PusherState.PUSHER_STATE_READY;

    private Thread mPushStreamThread = null;
    private VideoWriteProcess mVideoWriteProcess = null;
    private Thread mVideoWriteThread = null;
    private AudioProcess mAudioProcess = null;
    private Thread mAudioThread = null;

    //统计网络质量
    private long mSamplingCycleBitRate_Send = 0;
    /**
     * Bit rates in bits per second: the sampling pair covers about one second and the judge pair
     * about 20 seconds, measured as bytes actually sent and bytes that entered the writer queue.
     * They are written by the push thread and read by the getters.
     */
    private long mJudgeCycleBitRate_Send = 0;
    private long mSamplingCycleBitRate_InQueue = 0;
    private long mJudgeCycleBitRate_InQueue = 0;
    /**
     * Stays 0 until three judge cycles have passed, then holds 1 or -1 from the last three
     * verdicts.
     */
    private int mNetQualityJudge = 0;

    /**
     * Last negative worker error that was reported, so the same code isn't sent to the user on
     * every poll.
     */
    private int mErrorCode = 0;

    /**
     * Largest number of SEI bytes stored; longer input is cut to this length.
     */
    private int mSeiDataMaxSize = 490;
    /**
     * Allocated on the first setSeiData() call and kept across runs, so init() can give stored
     * data to each new write worker.
     */
    private byte[] mSeiData = null;
    /**
     * Kept across runs and applied to each new write worker in init().
     */
    private long mOffsetPts = 0;

    public Pusher() {
        Log.i(TAG, "VERSION: " + VERSION);
    }

    @Override
    public boolean setSeiData(byte[] seiData) {
        if (null == seiData) {
            Log.e(TAG, "Pusher::setSeiData(): can't set null");
            return false;
        }
        // Copy length is capped, e.g. 600 input bytes copy 490, while 100 bytes copy 100.
        int len = seiData.length > mSeiDataMaxSize ? mSeiDataMaxSize : seiData.length;
        if (null == mSeiData) {
            mSeiData = new byte[mSeiDataMaxSize];
        }
        // Zeroing first means a shorter new payload doesn't keep the tail of an earlier, longer
        // one.
        Arrays.fill(mSeiData, (byte)0);
        System.arraycopy(seiData, 0, mSeiData, 0, len);
        // While a write worker exists, the data goes to it at once under the encoder id chosen in
        // init(), and that call's result is returned.
        if (null != mVideoWriteProcess) {
            Log.i(TAG, "Pusher::setSeiData(): " + bufferToString(mSeiData, mSeiData.length));
            return mVideoWriteProcess.setSeiData(seiData, mVideoWriteProcess.mEncodeId);
        }
        // With no write worker the data is only stored, and init() passes it on at the next start.
        return true;
    }

    @Override
    public void setOffestPts(long newOffset) {
        mOffsetPts = newOffset;
        if (null != mVideoWriteProcess) {
            Log.i(TAG, "setoffestpts: " + mOffsetPts);
            mVideoWriteProcess.setOffestPts(mOffsetPts);
        }
    }

    @Override
    public int addAudioTrackInfo(String sourceID, String encoderID, int samplerate, int channels, int bitsPerSample, int bitrate) {
        return addAudioTrackInfo(sourceID, encoderID, samplerate, channels, bitsPerSample, bitrate, null);
    }
    /**
     * Accepted only while READY and with a non-empty encoder id. The mic source id sets the source
     * type and the AAC id sets the MIME type; any other id leaves that field unset. In init(),
     * isNeedAudio() then drops every audio track, so the stream has no audio. Tracks are numbered
     * in the order they are added.
     */
    @Override
    public int addAudioTrackInfo(String sourceID, String encoderID, int samplerate, int channels, int bitsPerSample,
                                 int bitrate, IAudioEncoderExt audioSourceExt) {
        Log.i(TAG, this + ":add audio track " + mAudioInfoList.size() + " info: source=" + sourceID + ", encoderID=" + encoderID + ", samplerate="
                + samplerate + ", channels=" + channels + ", bits=" + bitsPerSample + ", bitrate=" + bitrate);

        if (mState != PusherState.PUSHER_STATE_READY) {
            Log.e(TAG, "pusher is not ready, state=" + mState);
            return -10003;
        }

        if (TextUtils.isEmpty(encoderID)) {
            return -2008;
        }

        AudioInfo audio = new AudioInfo();

        if (sourceID.equalsIgnoreCase(AUDIO_SOURCE_ID_MIC)) {
            audio.sourceType = IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC;
        }
        if (encoderID.equalsIgnoreCase(ENCODER_ID_AAC)) {
            audio.encoderID = "audio/mp4a-latm";
        }
        audio.samplerate = samplerate;
        audio.channels = channels;
        audio.bitsPerSample = bitsPerSample;
        audio.bitrate = bitrate;
        audio.audioSourceExt = audioSourceExt;

        mAudioInfoList.add(audio);

        return 0;
    }

    /**
     * Accepted only while READY. The encoder id must be the H.264 or H.265 id, in any case, and is
     * mapped to the MIME type that the encoder factory and the writer use. The order of calls sets
     * the track index used as the writer track number and in the "video i" surface name.
     */
    @Override
    public int addVideoTrackInfo(String encoderID, int width, int height, int fps, int bitrate) {
        Log.i(TAG, this + ":add video " + mVideoInfoList.size() + " info: encoderID=" + encoderID + ", width=" + width + ", height=" + height + ", fps="
                + fps + ", bitrate=" + bitrate);

        if (mState != PusherState.PUSHER_STATE_READY) {
            Log.e(TAG, "pusher is not ready, state=" + mState);
            return -10003;
        }

        if (TextUtils.isEmpty(encoderID)) {
            return -2008;
        }

        // now only support h264 and h265
        if (!encoderID.equalsIgnoreCase(ENCODER_ID_H264) && !encoderID.equalsIgnoreCase(ENCODER_ID_H265)) {
            Log.e(TAG, "can't support video encoder:" + encoderID);
            return -12002;
        }

        VideoInfo video = new VideoInfo();
        if (encoderID.equalsIgnoreCase(ENCODER_ID_H264)) {
            video.encoderID = "video/avc";
        }
        else if(encoderID.equalsIgnoreCase(ENCODER_ID_H265)) {
            video.encoderID = "video/hevc";
        }
        video.width = width;
        video.height = height;
        video.fps = fps;
        video.bitrate = bitrate;

        mVideoInfoList.add(video);

        return 0;
    }

    /**
     * Accepted only while READY. init() gives this listener each encoder input surface, and the
     * encode and write workers receive it too.
     */
    @Override
    public int setEncodeVideoListerner(IPusherEncodeVideoListerner listerner) {
        Log.i(TAG, this + ":set encode video listerner");

        if (mState != PusherState.PUSHER_STATE_READY) {
            Log.e(TAG, "pusher is not ready, state=" + mState);
            return -10003;
        }

        mEncodeVideoListerner = listerner;
        return 0;
    }

    /**
     * Accepted only while READY. An empty url is allowed only for the TCP type, which gets
     * ":6666"; any other type with an empty url returns -2008. Outputs reach the writer in the
     * order they were added.
     */
    @Override
    public int addOutput(String outputType, String url, int timeoutMillSec) {
        Log.i(TAG, this + ":add output: " + outputType + ", url=" + url + ", timeout(milli second)=" + timeoutMillSec);

        if (mState != PusherState.PUSHER_STATE_READY) {
            Log.e(TAG, "pusher is not ready, state=" + mState);
            return -10003;
        }

        if (TextUtils.isEmpty(outputType)) {
            return -2008;
        }

        if (TextUtils.isEmpty(url)) {
            if (outputType.equalsIgnoreCase(OUTPUT_TYPE_TCP)) {
                url = ":6666";
            } else {
                Log.w(TAG, "ulr is invalid");
                return -2008;
            }

        }

        OutputInfo output = new OutputInfo();
        output.outputType = outputType;
        output.url = url;
        output.timeoutMillSec = timeoutMillSec;
        mOutputInfoList.add(output);

        return 0;
    }

    /**
     * Same checks as addOutput(); in initWriter() an entry with both user and password non-null is
     * sent through the writer's auth call.
     */
    @Override
    public int addOutputWithAuth(String outputType, String url, int timeoutMillSec, String user, String password) {
        Log.i(TAG, this + ":add output: " + outputType + ", url=" + url + ", timeout(milli second)=" + timeoutMillSec);

        if (mState != PusherState.PUSHER_STATE_READY) {
            Log.e(TAG, "pusher is not ready, state=" + mState);
            return -10003;
        }

        if (TextUtils.isEmpty(outputType)) {
            return -2008;
        }

        if (TextUtils.isEmpty(url)) {
            if (outputType.equalsIgnoreCase(OUTPUT_TYPE_TCP)) {
                url = ":6666";
            } else {
                Log.w(TAG, "ulr is invalid");
                return -2008;
            }

        }

        OutputInfo output = new OutputInfo();
        output.outputType = outputType;
        output.url = url;
        output.timeoutMillSec = timeoutMillSec;
        output.user = user;
        output.password = password;
        mOutputInfoList.add(output);

        return 0;
    }

    /**
     * Same checks as addOutput(), but stores a block duration in place of a timeout. initWriter()
     * picks the file call by output type alone, not by which add method stored the entry.
     */
    @Override
    public int addOutputFile(String outputType, String url, int blockDuration) {
        Log.i(TAG, this + ":add output: " + outputType + ", url=" + url + ", blockDuration(second)=" + blockDuration);

        if (mState != PusherState.PUSHER_STATE_READY) {
            Log.e(TAG, "pusher is not ready, state=" + mState);
            return -10003;
        }

        if (TextUtils.isEmpty(outputType)) {
            return -2008;
        }

        if (TextUtils.isEmpty(url)) {
            if (outputType.equalsIgnoreCase(OUTPUT_TYPE_TCP)) {
                url = ":6666";
            } else {
                Log.w(TAG, "ulr is invalid");
                return -2008;
            }

        }

        OutputInfo output = new OutputInfo();
        output.outputType = outputType;
        output.url = url;
        output.blockDuration = blockDuration;
        mOutputInfoList.add(output);

        return 0;
    }

    /**
     * Works only while RUNNING with a writer in place, so it returns -5001 while paused or before
     * the push thread has built the writer; otherwise it returns the writer's result.
     */
    @Override
    public int setOutputPath(String mp4Path) {
        if (mState != PusherState.PUSHER_STATE_RUNNING) {
            return -5001;
        }

        if (null == mWriter) {
            return -5001;
        }

        Log.i(TAG, "setOutputPath():" + mp4Path);
        return mWriter.setOutputPath(mp4Path);
    }

    /**
     * Needs READY and a non-null listener; both failures return -10003 and leave the state
     * unchanged. The state becomes RUNNING before the thread starts, so later add calls are
     * rejected and run() enters its loop. The network verdict is reset for the new run.
     */
    @Override
    public int start(IPusherStateListerner stateListerner) {
        Log.i(TAG, this + ":pusher start");

        if (mState != PusherState.PUSHER_STATE_READY) {
            Log.e(TAG, "pusher is not ready, state=" + mState);
            return -10003;
        }

        mNetQualityJudge = 0;
        if (null == stateListerner) {
            Log.e(TAG, "stateListerner is null");
            return -10003;
        }
        mState = PusherState.PUSHER_STATE_RUNNING;

        mInternalListerner = new PusherStateExListerner();
        mStateListerner = stateListerner;

        // A new push thread for each run; run() sets the state back to READY only after stop() and
        // teardown.
        mPushStreamThread = new Thread(this);
        try {
            mPushStreamThread.start();
        } catch(IllegalThreadStateException e) {
            Log.e(TAG, "create thread failed");
            e.printStackTrace();
            return -2006;
        }

        return 0;
    }

    /**
     * Only sets the state, with no check of the current one. The push loop sees it within about 10
     * ms and pauses the workers with the current release flag.
     */
    @Override
    public int pause() {
        Log.i(TAG, this + ":pusher pause:");
        mState = PusherState.PUSHER_STATE_PAUSED;
        return 0;
    }

    /**
     * Sets PAUSED like pause(), but also sets the release flag for the workers and stops each
     * video encoder directly on the caller's thread. The flag reaches the workers only when the
     * loop sees the move to PAUSED, so calling this while already paused doesn't pass it on.
     */
    @Override
    public int cleanResource() {
        Log.i(TAG, this + ":pusher clen resource");
        mState = PusherState.PUSHER_STATE_PAUSED;
        mIsNeedReleaseResource = true;

        for (int i = 0; i < mVideoEncoderList.size(); i++) {
            final IVideoEncoder videoEncoder = mVideoEncoderList.get(i);
            videoEncoder.stop();
        }

        return 0;
    }

    /**
     * Clears the release flag and sets RUNNING; the push loop then resumes the workers if it had
     * paused them.
     */
    @Override
    public int resume() {
        Log.i(TAG, this + ":pusher resume");
        mIsNeedReleaseResource = false;
        mState = PusherState.PUSHER_STATE_RUNNING;
        return 0;
    }

    /**
     * Only marks the state; teardown runs on the push thread, which ends with READY and code 3001.
     * A call made in READY or STOPPED does nothing.
     */
    @Override
    public int stop() {
        Log.i(TAG, this + ":pusher stop, state=" + mState);
        if (PusherState.PUSHER_STATE_STOPPED != mState && PusherState.PUSHER_STATE_READY != mState) {
            mState = PusherState.PUSHER_STATE_STOPPED;
        }
        return 0;
    }

    /**
     * Forwarded to every video encoder only while RUNNING; the bundle is dropped while paused.
     */
    @Override
    public void setParameters(Bundle params) {
        if (mState != PusherState.PUSHER_STATE_RUNNING) {
            return;
        }

        if (mVideoEncoderList != null) {
            for (int i = 0; i < mVideoEncoderList.size(); i++) {
                final IVideoEncoder videoEncoder = mVideoEncoderList.get(i);
                videoEncoder.setParameters(params);
            }
        }
    }

    /**
     * Only sets a flag. The push loop then closes the writer, builds it again from the same track
     * and output settings and points the workers at it, reporting -11008 on failure.
     */
    @Override
    public int reconnectServer() {
        Log.i(TAG, this + "reconnect server");

        if (mState != PusherState.PUSHER_STATE_RUNNING) {
            return -10003;
        }

        mNeedReopenWriter = true;
        return 0;
    }

    /**
     * Bits per second sent during the last sampling cycle of about one second.
     */
    @Override
    public long getCurSendSpeed() {
        return mSamplingCycleBitRate_Send;
    }

    /**
     * Fills in the judge-cycle rates (sent, and bytes that entered the queue) in bits per second,
     * and returns true.
     */
    @Override
    public boolean getJudgeSendSpeed(NetQualityInfo net) {
        net.curSendSpeed = mJudgeCycleBitRate_Send;
        net.mustSendSpeed = mJudgeCycleBitRate_InQueue;
        return true;
    }

    /**
     * 0 before the first verdict, then 1 when at least two of the last three judge cycles were
     * good, else -1.
     */
    @Override
    public int getNetQualityJudge() {
        return mNetQualityJudge;
    }

    @Override
    public void run() {

        int retCode = 0;
        mErrorCode = 0;
        if (LOGCAT) {
            startLogcatManager();
        }

        // Microseconds; this and the value below are passed to the workers, so they are taken
        // before init().
        mSystemReferencePts = System.currentTimeMillis() * 1000;
        mSystemRunstartUtc = mSystemReferencePts - SystemClock.uptimeMillis() * 1000;
        // Reported with code 0 before any resource is built.
        notifyUser(retCode, "start successmSystemReferencePts" + mSystemReferencePts + "mSystemRunstartUtc" + mSystemRunstartUtc);

        // If init() fails, the loop is skipped and the code below reports the error and waits for
        // stop().
        retCode = init(mInternalListerner);
        if (isFailed(retCode)) {
            Log.e(TAG, "init pusher failed:" + retCode);
        } else {

            notifyUser(4002, "init success");

            VideoEncodeProcess videoEncodeProcess = null;
            Thread videoEncodeThread = null;

            VideoWriteProcess videoWriteProcess = null;

            // init() makes the write worker only when there is at least one video track, so the
            // encode worker exists only then; it is started under the same condition init() used.
            if ((mVideoWriteProcess != null) && (mVideoWriteThread != null)) {
                videoEncodeProcess = new VideoEncodeProcess(mVideoEncoderList, mInternalListerner, mEncodeVideoListerner);
                videoEncodeThread = new Thread(videoEncodeProcess);
                if ((mVideoInfoList.size() > 0) && (mVideoEncoderList.size() > 0)) {
                    videoEncodeThread.start();
                }

                // The local copy is used for pause, resume and reopen; the field is used in
                // teardown after the loop.
                videoWriteProcess = mVideoWriteProcess;
            }

            // Audio runs only if init() built sources and encoders; isNeedAudio() may have cleared
            // every audio track.
            if ((mAudioSourceList.size() > 0) && (mAudioEncoderList.size() > 0)) {
                mAudioProcess = new AudioProcess(mWriter, mAudioEncoderList, mAudioSourceList, mAudioInfoList, mInternalListerner, mSystemReferencePts);
                Log.i(TAG, "audioProcess = " + mAudioProcess);
                mAudioThread = new Thread(mAudioProcess);
                mAudioThread.start();
            }

            // Rates are sampled every 1,000 ms and judged every 20,000 ms; a judge cycle is good
            // when sent bytes reach 95% of queued bytes.
            final long JUDGE_CYCLE = 20000;
            final long SAMPLING_CYCLE = 1000;
            final double WARNING_VALUE = 0.95;
            long lastTime = System.currentTimeMillis();
            long curTime = 0;
            long samplingCycleDiffTime = 0;
            long judgeCycleDiffTime = 0;
            long samplingCycleSize_Send = 0;
            long judgeCycleSize_Send = 0;

            mSamplingCycleBitRate_Send = 0;
            mJudgeCycleBitRate_Send = 0;

            long samplingCycleSize_InQueue = 0;
            long judgeCycleSize_InQueue = 0;

            mSamplingCycleBitRate_InQueue = 0;
            mJudgeCycleBitRate_InQueue = 0;

            double qualityFactors = 0;
            // Sliding window of the last three judge verdicts, each +1 or -1.
            List<Integer> qualityList = new ArrayList<Integer>();

            // Tracks whether the workers were paused, so pause() and resume() are sent only on a
            // change of state, not on every 10 ms poll.
            boolean bIsProcessPaused = false;
            while (mState != PusherState.PUSHER_STATE_STOPPED) {

                try {

                    if (null != mInternalListerner) {
                        // Workers report errors through the internal listener. A code below zero
                        // is sent to the user only if it differs from the last one reported, e.g.
                        // -3 seen twice is reported once. The listener's code is then reset to 0.
                        retCode = mInternalListerner.getErrCode();
                        if (retCode < 0) {
                            if (retCode != mErrorCode) {

                                notifyUser(retCode, "pusher has error occur");
                                Log.e(TAG, "mInternalListerner.getErrCode() < 0 : " + retCode);
                            }
                            mErrorCode = retCode;
                            mInternalListerner.setErrCode(0);
                        }
                    } else {
                        Log.e(TAG, "mInternalListerner is null");
                    }

                    // The first poll that finds PAUSED pauses all workers that exist; the branch
                    // below resumes them when RUNNING is seen again.
                    if (!bIsProcessPaused && mState == PusherState.PUSHER_STATE_PAUSED) {
                        if (mAudioProcess != null) {
                            mAudioProcess.pause(mIsNeedReleaseResource);
                        }
                        if (videoEncodeProcess != null) {
                            videoEncodeProcess.pause(mIsNeedReleaseResource);
                        }
                        if (videoWriteProcess != null) {
                            videoWriteProcess.pause(mIsNeedReleaseResource);
                        }
                        bIsProcessPaused = true;
                    }

                    else if (bIsProcessPaused && mState == PusherState.PUSHER_STATE_RUNNING) {
                        if (mAudioProcess != null) {
                            mAudioProcess.resume();
                        }
                        if (videoEncodeProcess != null) {
                            videoEncodeProcess.resume();
                        }
                        if (videoWriteProcess != null) {
                            videoWriteProcess.resume();
                        }
                        bIsProcessPaused = false;
                    }

                    // Waits while paused and runs once the state is RUNNING. Resetting mErrorCode
                    // lets a later worker error with the same code be reported again.
                    if (mNeedReopenWriter && mState == PusherState.PUSHER_STATE_RUNNING) {
                        retCode = reopenWriter(videoWriteProcess, mAudioProcess);

                        mErrorCode = 0;
                        if (retCode < 0) {
                            mErrorCode = -11008;
                            notifyUser(mErrorCode, "pusher reconnect failed");
                        }

                        mNeedReopenWriter = false;
                    }

                    // Sets the polling period; each poll also updates the rate counters below.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //统计网络质量
                curTime = System.currentTimeMillis();
                samplingCycleDiffTime = curTime - lastTime;

                if (samplingCycleDiffTime >= SAMPLING_CYCLE) {
                    // The code treats these as byte counts for the elapsed interval. A negative
                    // value skips this poll without moving lastTime, so the next sample covers a
                    // longer interval.
                    samplingCycleSize_Send = mWriter.getSendSpeed();
                    samplingCycleSize_InQueue = mWriter.getInInQueueSpeed();
                    if ((samplingCycleSize_Send < 0) || (samplingCycleSize_InQueue < 0)) {
                        continue;
                    }
                    judgeCycleDiffTime += samplingCycleDiffTime;

                    judgeCycleSize_Send += samplingCycleSize_Send;
                    // Bytes to bits per second over the actual interval, e.g. 125,000 bytes in
                    // 1,250 ms gives 125000*8*1000/1250 = 800,000.
                    mSamplingCycleBitRate_Send = (samplingCycleSize_Send * 8) * 1000 / samplingCycleDiffTime;

                    judgeCycleSize_InQueue += samplingCycleSize_InQueue;
                    mSamplingCycleBitRate_InQueue = (samplingCycleSize_InQueue * 8) * 1000 / samplingCycleDiffTime;

                    lastTime = curTime;
                    samplingCycleDiffTime = 0;
                    samplingCycleSize_Send = 0;
                    samplingCycleSize_InQueue = 0;
                }

                if (judgeCycleDiffTime >= JUDGE_CYCLE) {
                    // The interval is cut to whole seconds, e.g. 20,400 ms becomes 20, and
                    // 5,000,000 bytes give 5000000*8/20 = 2,000,000 bits per second.
                    mJudgeCycleBitRate_Send = (judgeCycleSize_Send * 8) / (judgeCycleDiffTime / 1000);
                    mJudgeCycleBitRate_InQueue = (judgeCycleSize_InQueue * 8) / (judgeCycleDiffTime / 1000);

                    // With nothing queued no ratio can be formed, so the judge cycle is dropped
                    // without a verdict.
                    if (mJudgeCycleBitRate_InQueue <= 0) {
                        judgeCycleDiffTime = 0;
                        judgeCycleSize_Send = 0;
                        judgeCycleSize_InQueue = 0;
                        Log.e(TAG, "mJudgeCycleBitRate_InQueue = " + mJudgeCycleBitRate_InQueue);
                        continue;
                    }

                    // Sent over queued, e.g. 1.9M/2.0M = 0.95 counts as good, while 1.8M/2.0M =
                    // 0.90 counts as bad.
                    qualityFactors = (1.0 * mJudgeCycleBitRate_Send / mJudgeCycleBitRate_InQueue);

                    judgeCycleDiffTime = 0;
                    judgeCycleSize_Send = 0;
                    judgeCycleSize_InQueue = 0;

                    if (WARNING_VALUE <= qualityFactors) {
                        qualityList.add(1);
                    } else {
                        qualityList.add(-1);
                    }

                    // Three ±1 values sum to 3, 1, -1 or -3, so a sum of at least 1 means two or
                    // three good cycles. Dropping the oldest value then gives a new verdict every
                    // judge cycle after the first three.
                    if (3 == qualityList.size()) {
                        int sum = 0;
                        for (int i = 0; i < qualityList.size(); i++) {
                            sum += qualityList.get(i);
                        }

                        if (1 <= sum) {
                            mNetQualityJudge = 1;
                        } else {
                            mNetQualityJudge = -1;
                            Log.i(TAG, "network is not good, real send bitrate: " + mJudgeCycleBitRate_Send + ", need send bitrate = "
                                    + mJudgeCycleBitRate_InQueue + ", valid send rate = " + qualityFactors);
                        }

                        qualityList.remove(0);
                    }

                }
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Audio and encode workers are stopped and joined here. The write worker is stopped
            // later, after the state check below.
            Log.i(TAG, "stop audio thread");
            if (mAudioProcess != null) {
                mAudioProcess.stop();
            }
            Log.i(TAG, "stop video encode thread");
            if (videoEncodeProcess != null) {
                videoEncodeProcess.stop();
            }

            try {
                if (mAudioThread != null)
                    mAudioThread.join();
                if (videoEncodeThread != null)
                    videoEncodeThread.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached with a live state only when init() failed: the error is reported, then the
        // thread waits for stop(). Callers must still call stop() so that resources are closed and
        // READY is restored.
        if (mState != PusherState.PUSHER_STATE_STOPPED) {
            if (isFailed(retCode)) {
                notifyUser(retCode, "pusher has error occur");
            }
            while (mState != PusherState.PUSHER_STATE_STOPPED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The fields are set to null so setSeiData() and setOffestPts() only store their values
        // until the next run.
        Log.i(TAG, "stop video write thread");
        if (mVideoWriteProcess != null) {
            mVideoWriteProcess.stop();
            try {
                mVideoWriteThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVideoWriteProcess = null;
            mVideoWriteThread = null;
        }


        retCode = 0;
        // close() sets READY before the 3001 notice, so the listener sees READY and may call
        // start() again.
        close();
        retCode = 3001;
        notifyUser(retCode, "pusher thread exit");

        // Dropped listeners mean later notifyUser() calls do nothing; the encode video listener
        // has to be set again before the next start().
        mInternalListerner = null;
        mStateListerner = null;
        mEncodeVideoListerner = null;
        if (LOGCAT) {
            stopLogcatManager();
        }
    }

    /**
     * Codes below zero mean failure; zero and positive codes don't.
     */
    private boolean isFailed(int retCode) {
        return retCode < 0;
    }

    /**
     * True only if every audio info has the mic source and the AAC MIME type, and also for an
     * empty list. The reference comparison matches because addAudioTrackInfo() assigns that same
     * string literal, and Java interns literals.
     */
    private boolean isNeedAudio() {
        for(int i=0;i<mAudioInfoList.size();i++){
            AudioInfo audioInfo = mAudioInfoList.get(i);
            if ((audioInfo.sourceType == IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC) && ((audioInfo.encoderID == "audio/mp4a-latm"))) {
                continue;
            }

            return false;
        }
        return true;
    }


    /**
     * Builds, in order: per audio track a source and then an encoder with a copy of its extradata;
     * per video track an encoder; then the write worker and its thread; then the writer. It
     * returns at the first failure. Anything already added to the lists stays there for close() to
     * release after stop().
     */
    private int init(IPusherStateListerner listerner) {
        int retCode = 0;

        boolean bNeedAudio = isNeedAudio();

        // One unsupported audio track drops all audio tracks, leaving a video-only stream.
        if (!bNeedAudio) {
            mAudioInfoList.clear();
        }

        if(bNeedAudio) {
            Log.d(TAG,"create audio source");

            for(int i=0;i<mAudioInfoList.size();i++){
                AudioInfo audioInfo = mAudioInfoList.get(i);

                IAudioSource audioSource = createAudioSource(audioInfo);
                if (audioSource == null) {
                    retCode = -10005;
                    return retCode;
                }
                mAudioSourceList.add(audioSource);

                Log.d(TAG,"create audio encoder");
                IAudioEncoder audioEncoder = createAudioEncoder(audioInfo);
                if (audioEncoder == null) {
                    retCode = -10006;
                    return retCode;
                }
                mAudioEncoderList.add(audioEncoder);

                // The copy kept in the track info is what initWriter() gives the writer as codec
                // setup data.
                byte[] extradata = audioEncoder.getExtradata();
                if(null == extradata) {
                    retCode = -10011;
                    return retCode;
                }
                audioInfo.extradata = new byte[extradata.length];
                System.arraycopy(extradata, 0, audioInfo.extradata, 0, extradata.length);
            }
        }

        for(int i=0;i<mVideoInfoList.size();i++) {

            VideoInfo videoInfo = mVideoInfoList.get(i);

            IVideoEncoder videoEncoder = createVideoEncoder(videoInfo);
            if(null == videoEncoder) {
                retCode = -10007;
                return retCode;
            }
            mVideoEncoderList.add(videoEncoder);

            // Each encoder's input surface goes to the listener as "video i", and 4003 is reported
            // once for each video track.
            Surface surface = videoEncoder.getInputSurface();
            if (null != mEncodeVideoListerner) {
                mEncodeVideoListerner.updateSurface("video " + i, surface);
            }
            notifyUser(4003, "surface ready");

            byte[] video_extradata = videoEncoder.getExtradata();
            if(video_extradata == null) {
                retCode = -10010;
                return retCode;
            }
            videoInfo.extradata = new byte[video_extradata.length];
            System.arraycopy(video_extradata, 0, videoInfo.extradata, 0, video_extradata.length);
        }

        if ((mVideoInfoList.size() > 0) && (mVideoEncoderList.size() > 0)) {
            mVideoWriteProcess = new VideoWriteProcess(mVideoEncoderList, mVideoInfoList, mInternalListerner, mEncodeVideoListerner, mSystemReferencePts, mSystemRunstartUtc);
            // After this loop, mEncodeId holds the encoder id of the last video track. That id is
            // used for the SEI data, also for SEI data set while streaming.
            for (int i=0;i<mVideoInfoList.size();i++) {
                VideoInfo videoInfo = mVideoInfoList.get(i);
                mVideoWriteProcess.mEncodeId = videoInfo.encoderID;

                Log.i(TAG, "mVideoInfoList i " + i +" mEncodeId: " + mVideoWriteProcess.mEncodeId);
            }
            // SEI data or offset set before start() reach the new worker here, before its thread
            // starts.
            if (null != mSeiData) {
                mVideoWriteProcess.setSeiData(mSeiData, mVideoWriteProcess.mEncodeId);
            }
            mVideoWriteProcess.setOffestPts(mOffsetPts);
            mVideoWriteThread = new Thread(mVideoWriteProcess);
            mVideoWriteThread.start();
        }

        Log.d(TAG,"create writer");
        mWriter = new PiWriterProxy();
        if (mWriter == null) {
            Log.e(TAG, "create writer failed");
            retCode = -10008;
            return retCode;
        }

        // The write thread is already running; it receives the writer only after initWriter()
        // returns, whatever its result.
        retCode = initWriter(mWriter, mVideoInfoList, mAudioInfoList, mOutputInfoList);
        if(mVideoWriteProcess != null) {
            mVideoWriteProcess.setWriter(mWriter);
        }
        return retCode;
    }

    /**
     * Hex of the first buffersize bytes, each followed by a space with no zero padding, e.g.
     * {0x0A, 0xFF} gives "a ff "; a size of 0 gives "".
     */
    private String bufferToString(byte[] buffer, int buffersize) {
        String debugString = "";
        for (int i = 0; i < buffersize; i++) {
            debugString += Integer.toHexString(buffer[i] & 0xff) + " ";
        }
        return debugString;
    }

    /**
     * Closes audio sources, audio encoders, video encoders and then the writer. It clears all
     * settings lists and sets READY, so the next run must add tracks and outputs again.
     */
    private int close() {

        // close audio source
        for(int i=0;i<mAudioSourceList.size();i++) {
            IAudioSource audioSource = mAudioSourceList.get(i);
            Log.d(TAG,"close audio source:" + i);
            audioSource.close();
            Log.d(TAG,"close audio source " + i + " finish");
        }
        mAudioSourceList.clear();

        for(int i=0;i<mAudioEncoderList.size();i++) {
            IAudioEncoder audioEncoder = mAudioEncoderList.get(i);
            Log.d(TAG,"close audio encoder " + i);
            audioEncoder.close();
            Log.d(TAG,"close audio encoder " + i +" finish");
        }
        mAudioEncoderList.clear();

        for(int i=0;i<mVideoEncoderList.size();i++) {
            IVideoEncoder videoEncoder = mVideoEncoderList.get(i);
            Log.d(TAG,"close video encoder " + i);
            videoEncoder.close();
            Log.d(TAG,"close video encoder " + i +" finish");
        }
        mVideoEncoderList.clear();

        Log.d(TAG,"close writer");
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
        Log.d(TAG,"close writer finish");

        mAudioInfoList.clear();
        mVideoInfoList.clear();
        mOutputInfoList.clear();

        mState = PusherState.PUSHER_STATE_READY;
        return 0;
    }

    /**
     * The callback passes only code 4001 on to the user, with the current state. Video and audio
     * tracks are each numbered from 0 in list order and sent with their extradata, which has
     * length 0 when missing. Outputs follow, then open(). The first negative result stops the
     * setup and is returned.
     */
    private int initWriter(IWriterProxy writer, List<VideoInfo> videoInfoList, List<AudioInfo> audioInfoList, List<OutputInfo> outputInfoList) {
        int retCode = 0;

        writer.setCallback(new IWriterStateCallback() {
            @Override
            public void callback(int code, String message) {

                Log.i(TAG, "writer state callback:" + code + ", message=" + message);

                // Other writer codes are only logged.
                if (code == 4001) {
                    mStateListerner.notifyPusherState(mState, 4001, message);
                }
            }
        });

        // Only the H.264 and H.265 MIME types are accepted; any other returns -10009 before later
        // tracks are added.
        for(int i=0; i < videoInfoList.size(); i++ ) {
            VideoInfo videoInfo = videoInfoList.get(i);
            String videoEncodeID = "video/avc";
            if (videoInfo.encoderID.equalsIgnoreCase("video/avc")) {
                videoEncodeID = "video/avc";
            } else if(videoInfo.encoderID.equalsIgnoreCase("video/hevc")) {
                videoEncodeID = "video/hevc";
            } else{
                Log.e(TAG, "writer can't support video encoder:" + videoInfo.encoderID);
                retCode = -10009;
                return retCode;
            }

            int lenExtradata = 0;
            if(videoInfo.extradata != null) {
                lenExtradata = videoInfo.extradata.length;
            }
            Log.i(TAG, "video " + i + " extradata:" + bufferToString(videoInfo.extradata, lenExtradata));
            retCode = writer.addVideoTrackInfo(i, videoEncodeID, videoInfo.width, videoInfo.height, videoInfo.fps, videoInfo.bitrate, videoInfo.extradata, lenExtradata);
            if(retCode < 0) {
                Log.e(TAG, "set video info for writer failed:" + retCode);
                return retCode;
            }
        }

        for(int i=0; i < audioInfoList.size(); i++ ) {
            AudioInfo audioInfo = audioInfoList.get(i);
            // Only the AAC MIME type is accepted; any other returns -10009.
            String audioEncodeID = "video/avc";
            if (audioInfo.encoderID.equalsIgnoreCase("audio/mp4a-latm")) {
                audioEncodeID = "audio/mp4a-latm";
            } else{
                Log.e(TAG, "writer can't support audio encoder:" + audioInfo.encoderID);
                retCode = -10009;
                return retCode;
            }
            int lenExtradata = 0;
            if(audioInfo.extradata != null) {
                lenExtradata = audioInfo.extradata.length;
            }
            Log.i(TAG, "audio " + i + " extradata:" + bufferToString(audioInfo.extradata, lenExtradata));
            retCode = writer.addAudioTrackInfo(i, audioEncodeID, audioInfo.samplerate, audioInfo.channels, audioInfo.bitsPerSample, audioInfo.bitrate,audioInfo.extradata, lenExtradata);
            if(retCode < 0) {
                Log.e(TAG, "set audio info for writer failed:" + retCode);
                return retCode;
            }
        }

        // An exact match on the MP4 type uses the file call with its block duration. Otherwise a
        // non-null user and password pick the auth call, and anything else uses the plain call
        // with its timeout.
        for(int i=0; i < outputInfoList.size(); i++ ) {
            OutputInfo outputInfo = outputInfoList.get(i);

            if (outputInfo.outputType.equals(OUTPUT_TYPE_MP4)) {
                retCode = writer.addOutputFile(outputInfo.outputType, outputInfo.url, outputInfo.blockDuration);
            } else if (null != outputInfo.user && null != outputInfo.password) {
                retCode = writer.addOutputWithAuth(outputInfo.outputType, outputInfo.url, outputInfo.timeoutMillSec, outputInfo.user,outputInfo.password);
            }
            else {
                retCode = writer.addOutput(outputInfo.outputType, outputInfo.url, outputInfo.timeoutMillSec);
            }

            if(retCode < 0) {
                Log.e(TAG, "writer add output failed:" + retCode);
                return retCode;
            }
        }

        // Opened only after every track and output is registered; its result becomes init()'s
        // result.
        retCode = writer.open();
        return retCode;
    }

    /**
     * Makes a source from the factory by type and opens it with the track's sample format. Returns
     * null if either step fails, and init() turns that into -10005.
     */
    private IAudioSource createAudioSource(AudioInfo audioInfo) {
        String debugInfo = null;

        IAudioSource audioSource = AudioSourceFactory.createAudioSource(audioInfo.sourceType);
        if (audioSource == null) {
            debugInfo = "createAudioSource(): PiErrorCode.NOT_SUPPORT_AUDIO_SOURCE" + "can't support audio source type:" + audioInfo.sourceType;
            Log.e(TAG, debugInfo);
            return null;
        }

        int ret = audioSource.open(audioInfo.samplerate, audioInfo.channels, audioInfo.bitsPerSample);
        if (ret < 0) {
            debugInfo = "createAudioSource(): PiErrorCode.AUDIO_SOURCE_OPEN_FAILED" + "source open failed:" + audioInfo.sourceType;
            Log.e(TAG, debugInfo);
            return null;
        }

        return audioSource;
    }

    /**
     * Makes an encoder from the factory by MIME type and extension, then opens it with the track's
     * format and bit rate. Returns null on failure, which init() turns into -10006.
     */
    private IAudioEncoder createAudioEncoder(AudioInfo audioInfo) {
        String debugInfo = null;
        IAudioEncoder audioEncoder = AudioEncoderFactory.createAudioEncoder(audioInfo.encoderID, audioInfo.audioSourceExt);
        if (audioEncoder == null) {
            debugInfo = "createAudioEncoder(): PiErrorCode.NOT_SUPPORT_AUDIO_ENCODER" + "can't support audio encoder:" + audioInfo.encoderID;
            Log.e(TAG, debugInfo);
            return null;
        }

        int retCode = audioEncoder.open(audioInfo.samplerate, audioInfo.channels, audioInfo.bitsPerSample, audioInfo.bitrate);
        if (retCode < 0) {
            debugInfo = "createAudioEncoder(): PiErrorCode.AUDIO_ENCODER_OPEN_FAILED" + "audio encoder open failed:" + retCode;
            Log.e(TAG, debugInfo);
            return null;
        }

        return audioEncoder;
    }


    /**
     * open() must return exactly 0 to succeed. An encoder without an output format is closed,
     * -12004 is reported, and null is returned, which init() turns into -10007.
     */
    private IVideoEncoder createVideoEncoder(VideoInfo videoInfo) {
        String debugInfo = null;
        IVideoEncoder videoEncoder = VideoEncoderFactory.createVideoEncoder(videoInfo.encoderID);
        if (videoEncoder == null) {
            debugInfo = "createVideoEncoder(): PiErrorCode.NOT_SUPPORT_VIDEO_ENCODER" + "can't support video encoder:" + videoInfo.encoderID;
            Log.e(TAG, debugInfo);
            return null;
        }

        int ret = videoEncoder.open(videoInfo.width, videoInfo.height, videoInfo.fps, videoInfo.bitrate);
        if (ret != 0) {
            debugInfo = "createVideoEncoder(): PiErrorCode.VIDEO_ENCODER_OPEN_FAILED" + "video encoder open failed:" + videoInfo.encoderID;
            Log.e(TAG, debugInfo);
            return null;
        }

        MediaFormat format = videoEncoder.getOutputFormat();
        if (null == format) {
            notifyUser(-12004, "get output format failed");
            videoEncoder.close();
            return null;
        }

        return videoEncoder;
    }

    /**
     * Logs the code and forwards it with the current state; does nothing after run() has dropped
     * the listener.
     */
    private void notifyUser(int retCode, String message) {

        if (retCode < 0) {
            Log.i(TAG, "pusher has error occur:" + retCode + ", messsage:" + message);
        } else {
            Log.i(TAG, "pusher code:" + retCode + ", message:" + message);
        }

        if (null != mStateListerner) {
            mStateListerner.notifyPusherState(mState, retCode, message);
        }
    }

    /**
     * Returns -2001 if there is no writer. Otherwise it closes the same writer object and sets it
     * up again from the unchanged lists; the workers are pointed at it even if the setup fails.
     */
    private int reopenWriter(VideoWriteProcess runVideoWriteProcess, AudioProcess runAudioProcess) {
        int retCode = -2001;
        if (mWriter == null) {
            Log.e(TAG, "writer is null");
            return retCode;
        }

        mWriter.close();

        retCode = initWriter(mWriter, mVideoInfoList, mAudioInfoList, mOutputInfoList);
        // either process is absent when the stream has no video or no audio track
        if (runVideoWriteProcess != null) {
            runVideoWriteProcess.setWriter(mWriter);
        }
        if (runAudioProcess != null) {
            runAudioProcess.setWriter(mWriter);
        }

        return retCode;
    }

    /**
     * Logcat output goes to a fixed folder on external storage; used only when LOGCAT is true.
     */
    private void startLogcatManager() {

        String folderPath = "/sdcard/Download/Pisoft_log";
        Log.i(TAG, "folderPath = " + folderPath);

        LogcatFileManager.getInstance().start(folderPath);
    }

    private void stopLogcatManager() {
        LogcatFileManager.getInstance().stop();
    }
}
