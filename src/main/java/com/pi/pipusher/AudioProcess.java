/*
 * Worker thread for audio. Each running pass reads a chunk of up to 4096 bytes from the sources in
 * turn, gives it to the encoder at the same index, polls that encoder for a packet and writes the
 * packet to the writer with a non-decreasing timestamp. The state inherited from PiPusherProcess
 * is checked on every pass. While paused, sources and encoders may be closed, and one pre-encoded
 * silence packet is written about every 21 ms instead; resources reopen on resume. The thread ends
 * on the stopped state or on an encode or output error.
 */
package com.pi.pipusher;

import android.util.Log;

import com.pi.piencoder.IAudioEncoder;
import com.pi.pisource.IAudioSource;
import com.pi.piwriterproxy.IWriterProxy;

import java.util.List;

class AudioProcess extends PiPusherProcess implements Runnable
{
    private final String             TAG               = "AudioProcess";
	private List<IAudioEncoder> mEncoderList      = null;
	private List<IAudioSource>  mSourceList       = null;
	private IPusherStateListerner    mStateListerner      = null;
	private List<AudioInfo>     mInfoList         = null;
	/**
	 * Microsecond reference subtracted from currentTimeMillis()*1000; e.g. 5,000 ms now with a
	 * reference of 2,000,000 gives pts 3,000,000.
	 */
	private long                mSystemReferencePts = 0;
	
	public AudioProcess(
			IWriterProxy writer, 
			List<IAudioEncoder> encoderList, 
			List<IAudioSource> sourceList, 
			List<AudioInfo> audioInfoList, 
			IPusherStateListerner stateListerner,
			long systemReferencePts) 
	{
		mWriter = writer;
		mEncoderList = encoderList;
		mSourceList = sourceList;
		mInfoList = audioInfoList;
		mStateListerner = stateListerner;
		mSystemReferencePts = systemReferencePts;
	}

    /**
     * Uses only the first encoder. It encodes a zero-filled buffer repeatedly, sleeping 1 ms while
     * no output is ready, and returns the first positive packet size or a negative error. That one
     * packet is reused for every paused frame.
     */
    private int encodeSilence(byte[] encodedBuffer, int silenceLength)
    {
    	IAudioEncoder encoder = mEncoderList.get(0);
		long pts = System.currentTimeMillis() * 1000 - mSystemReferencePts;
		int nEncodedSize = 0;
		IAudioEncoder.AudioPts outPts = new IAudioEncoder.AudioPts();
		
		byte[] silenceBuffer = new byte[silenceLength];
    	for (int i = 0; i < silenceBuffer.length; i++) {
    		silenceBuffer[i] = 0;
		}

		// feed silence until the encoder produces an output packet
		do {
			encoder.encode(silenceBuffer, silenceLength, pts);
			nEncodedSize = encoder.getOutput(encodedBuffer, outPts);
			if (nEncodedSize == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if (nEncodedSize < 0) {
				Log.e(TAG, "get output failed");
				break;
			}
		} while (nEncodedSize <= 0);

		return nEncodedSize;
    }
    
	public void run()
	{
	    // set state to running
		mState = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;
		final int E_PI_INVALID_CALL = -5001;
		
	    int sourceBufferSize = 0x1000; // 1024 * 4
	    int encodedBufferSize = 0x800;  // 512 * 4
	    int readSize = 0;

	    byte[] sourceBuffer = new byte[sourceBufferSize];
		byte[] encodedBuffer = new byte[encodedBufferSize];
		byte[] srcBuf = null;
		int ret = 0;
		long pts = 0;
		long lastPts = 0;
		IAudioEncoder.AudioPts outPts = new IAudioEncoder.AudioPts();

		int index = 0;
		int sourceCount = mSourceList.size();
		
		boolean bReleasedResource = false;
		long durationPerFrame = 21000L; // microseconds
		byte[] encodedSilenceBuffer = new byte[encodedBufferSize];
		// Runs once before the loop with encoder 0, so that encoder must already be open when the
		// thread starts.
		int encodeSilenceLength = encodeSilence(encodedSilenceBuffer, sourceBufferSize); //编码静默音频
		
		// 循环
		while (mState != IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED) 
		{
			byte[] toSendEncodedBuffer = encodedBuffer;
			int toSendEncodedSize = 0;
			if (mState == IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING) // 正常运行
			{
				// 重启资源
				if (bReleasedResource) {
					// Reopens the sources and encoders closed during the pause, once, on the first
					// running pass after it.
					createResource();
					bReleasedResource = false;
				}

				// 获取srcBuf - 音频源
				if (null == srcBuf)
				{
					// The index moves only when a fresh chunk is needed, so an input retried after
					// result 1 keeps the same source and encoder; with two sources, reads go 1, 0,
					// 1 because the increment comes first.
					index++;
					index = (index % sourceCount); //取余数
					int outerReadSize = 0;

					IAudioSource source = mSourceList.get(index);
					if (source != null) {
						outerReadSize = source.readData(sourceBuffer, sourceBufferSize);
						// a read that gives nothing leaves srcBuf null, so the next pass reads again
						srcBuf = outerReadSize > 0 ? sourceBuffer : null;
						// A non-positive read size is stored too, which keeps the encode step
						// below skipped for this pass.
						readSize = outerReadSize;
					}
				}

				// 获取audioEncoder, index循环
				IAudioEncoder encoder = mEncoderList.get(index);

				// 编码
				if (readSize > 0 && srcBuf != null) 
				{
					pts = System.currentTimeMillis() * 1000 - mSystemReferencePts;
					Log.i(TAG, "dev test write pts "+pts);
					ret = encoder.encode(srcBuf, readSize, pts);
					// 1: input cached, retry with the same buffer
					if (ret == 1) 
					{
						Log.w(TAG, "input failed,wait next loop," + readSize);
					}
					else if (ret < 0) 
					{
						Log.e(TAG, "encode audio data failed: size=" + readSize);
						break;
					}
					else {
						srcBuf = null;
						readSize = 0;
					}
				}

				// 输出
				toSendEncodedBuffer = encodedBuffer;
				// Polled on every running pass, even when nothing was encoded, so packets buffered
				// in the encoder keep draining.
				toSendEncodedSize = encoder.getOutput(toSendEncodedBuffer, outPts);
				if (toSendEncodedSize == 0) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// No packet yet, so the pts fix-up and the write are both skipped for this
					// pass.
					continue;
				}
				else if (toSendEncodedSize < 0) {
					Log.e(TAG, "get output failed");
					break;
				} else {
					Log.i(TAG,"dev test write audio packet start: pts=" + outPts.pts / 1000 + " msmState " +mState+" "+toSendEncodedSize);
				}
			}
			// 暂停, 输出无声包
			else
			{
				// 重置资源
				if (mIsNeedReleaseResource && !bReleasedResource) {
					// Done once per pause and only after pause(true); setting bReleasedResource
					// makes the next running pass call createResource.
					releaseResource();
					mIsNeedReleaseResource = false;
					bReleasedResource = true;
				}

				// 获取数据
				toSendEncodedBuffer = encodedSilenceBuffer;
				// The same silence bytes are resent on each pass; only the pts moves, 21000 µs
				// past the last output pts.
				toSendEncodedSize = encodeSilenceLength;

				// try to sleep one duration
				outPts.pts += durationPerFrame;
				try {
					Thread.sleep(durationPerFrame / 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// 解决包的顺序(PTS按顺序排列)
			if (outPts.pts < lastPts) {
				// E.g. lastPts 100000 and a new pts of 90000 becomes 121000, so written timestamps
				// never decrease.
				outPts.pts = lastPts + durationPerFrame;
			}
			lastPts = outPts.pts;

			// 写入到mWriter
            Log.i(TAG, "write audio packet start: pts=" + outPts.pts / 1000 + " msmState " +mState);
            // After a failed write the writer is null, so packets are still produced and timed but
            // dropped here.
            if (null == mWriter) continue;

			// stream type 2: audio
			ret = mWriter.write(2, index,
							toSendEncodedBuffer, toSendEncodedSize,
							outPts.pts, true);

			if (ret < 0)
            {
				Log.e(TAG, "write audio packet failed, maybe errors occur:" + ret);
				// A result of -5001 is only logged; any other negative result notifies the
				// listener with -3006.
				if (mStateListerner != null && E_PI_INVALID_CALL != ret) {
					mStateListerner.notifyPusherState(mState, -3006, "write audio packet failed");
				}
				mWriter = null;
			}
		}
		
		Log.w(TAG, "audio process thread is exit");
	}
	
	/**
	 * Opens each source, then each encoder, with the AudioInfo at the same index, so the lists
	 * must be index-aligned. It stops at the first failure, reporting and returning -13001 for a
	 * source or -12001 for an encoder; 0 means all opened.
	 */
	private int createResource()
	{
		Log.i(TAG, "reopen audio resource");

		int ret = 0;
		int errCode = 0;
		
		for (int i = 0; i < mSourceList.size(); i++)
		{
			AudioInfo info = mInfoList.get(i);
			IAudioSource source = mSourceList.get(i);
			// 音频源
			ret = source.open(info.samplerate, info.channels, info.bitsPerSample);
			if (ret < 0)
			{
				errCode = -13001;
				if (mStateListerner != null) {
					mStateListerner.notifyPusherState(mState, errCode, "source open failed" + ret);
				}
				return errCode;
			}
		}
		
		for (int i = 0; i < mEncoderList.size(); i++)
		{
			AudioInfo info = mInfoList.get(i);
			IAudioEncoder encoder = mEncoderList.get(i);
			//编码器
			ret = encoder.open(info.samplerate, info.channels, info.bitsPerSample, info.bitrate);
			if (ret < 0)
			{
				errCode = -12001;
				if (mStateListerner != null) {
					mStateListerner.notifyPusherState(mState, errCode, "audio encoder open failed:" + ret);
				}
				return errCode;
			}
		}

		return errCode;
	}
	
	/**
	 * Closes every source, then every encoder; always returns 0.
	 */
	private int releaseResource()
	{
		Log.i(TAG, "release audio resource");
		
		for (int i = 0; i < mSourceList.size(); i++) {
			IAudioSource source = mSourceList.get(i);
			source.close();
		}
		
		for (int i = 0; i < mEncoderList.size(); i++) {
			IAudioEncoder encoder = mEncoderList.get(i);
			encoder.close();
		}
		
		return 0;
	}
}
