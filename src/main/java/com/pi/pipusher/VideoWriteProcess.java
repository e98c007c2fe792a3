/*
 * Pulls encoded video packets from a list of encoders in turn, shifts their timestamps onto the
 * push timeline and passes them to the writer inherited from the parent class, putting a prepared
 * SEI block in front of each key frame. run() is the thread body: it reads the inherited state,
 * release flag and writer, closing the encoders when asked to outside the running state and
 * reopening them once running resumes. setSeiData may run on another thread, and it shares a lock
 * on this object with the key-frame copy so a half-built SEI buffer is never read. While paused,
 * the last key frame is written again about once a second.
 */
package com.pi.pipusher;

import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pi.piencoder.IVideoEncoder;

import java.nio.ByteBuffer;
import java.util.List;

class VideoWriteProcess extends PiPusherProcess implements Runnable {
	/**
	 * Multiplied by 1000 before being added to every outgoing pts.
	 */
	private long mOffsetPts=0;
	public String mEncodeId ="video/avc"; 

	/**
	 * Upper bound on UUID plus user data; setSeiData clips to it, and the 512 spare bytes in run()
	 * are sized so the largest resulting block still fits.
	 */
	public final static int SEI_DATA_MAX_SIZE = 506; // sei字符串最大长度
	public final static byte[] SEI_H264_HEAD = { 0x0, 0x0, 0x0, 0x1, 0x6, 0x5 };//h264 sei 头字符串
	public final static byte[] SEI_H265_HEAD = { 0x0, 0x0, 0x0, 0x1, 0x4e, 0x1,0x5 };//h265 sei 头字符串
	/**
	 * Complete SEI block built by setSeiData and read by run() under the same lock; while it is
	 * null, key frames go out without SEI.
	 */
	private byte[] mSeiData = null; // sei数据
	// sei固定uuid字符串
	public final static byte[] UUID_SEI = { (byte) 0xdc, (byte) 0x45, (byte) 0xe9,
			(byte) 0xbd, (byte) 0xe6, (byte) 0xd9, (byte) 0x48, (byte) 0xb7,
			(byte) 0x96, (byte) 0x2c, (byte) 0xd8, (byte) 0x20, (byte) 0xd9,
			(byte) 0x23, (byte) 0xee, (byte) 0xef };

	private final String TAG = "VideoWriteProcess";
	/**
	 * Holds one copy of the most recent key frame; run() reuses dataSize as the count of valid
	 * bytes, with 0 meaning nothing has been cached yet.
	 */
	public class CacheKeyFrame {
		public byte[] data;
		public int dataSize = 2 * 1024 * 1024;
		public long pts;

		public CacheKeyFrame(int bufSize) {
			dataSize = bufSize;
			data = new byte[dataSize];
		}
	}

	private List<IVideoEncoder> mEncoderList = null;
	private List<VideoInfo> mInfoList = null;
	private IPusherStateListerner mStateListerner = null;
	private IPusherEncodeVideoListerner mEncodeVideoListerner = null;

	private CacheKeyFrame mLastKeyFrame = null;

	/**
	 * The difference between these two is added to each encoder pts in run().
	 */
	private long mSystemReferencePts;
	private long mSystemRunstartUtc;
	/* SEI 字符串 */
	private String mSeiUuid = "";

	VideoWriteProcess(List<IVideoEncoder> encoderList, List<VideoInfo> videoInfoList,
			IPusherStateListerner stateListerner,
			IPusherEncodeVideoListerner encodeVideoListerner,
			long systemReferencePts, long systemRunstartUtc) {
		mEncoderList = encoderList;
		mInfoList = videoInfoList;
		mStateListerner = stateListerner;
		mEncodeVideoListerner = encodeVideoListerner;
		mSystemReferencePts = systemReferencePts;
		mSystemRunstartUtc = systemRunstartUtc;
	}

	/**
	 * An interrupt only ends the wait early and is printed, not rethrown, so the calling loop
	 * keeps going.
	 */
	void sleep(int milliSec) {
		try {
			Thread.sleep(milliSec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static byte[] longToByteArray(long value) { 
        return ByteBuffer.allocate(8).putLong(value).array(); 
}
	public void setOffestPts(long pts) { 
		mOffsetPts=pts;	
	}
	/**
	 * Builds the block as start bytes, one 0xff per full 255 of payload size, the remainder byte,
	 * the UUID, the user data and a closing 0x80. Only "video/avc" picks the H.264 head; any other
	 * id picks the H.265 head. Returns false only for null data.
	 */
	public boolean setSeiData(byte[] seiData,String encoderId) {
		Log.i(TAG, "VideoWriteProcess::setSeiData()");
		synchronized (this) { 
			//数据检错处理
			if (null == seiData) {
				Log.e(TAG, "VideoWriteProcess::setSeiData(): can't set null");
				return false;
			}
					
			// The payload size counts the 16-byte UUID plus the user data, capped at
			// SEI_DATA_MAX_SIZE so the SEI block fits the room kept for it before a key frame.
			int payloadSize = seiData.length+UUID_SEI.length ;

			if ( payloadSize > SEI_DATA_MAX_SIZE){
				Log.e(TAG, "VideoWriteProcess::setSeiData(): The data length is greater than the maximum value");
				payloadSize=SEI_DATA_MAX_SIZE;//长度最大506
			}
			//按本次长度创建缓存
			int count = payloadSize/255;
			// The buffer is made anew for each call from its encoderId, count and length, so the
			// header and the declared payload size always match what is written.
			byte[] seiHead = encoderId.equalsIgnoreCase("video/avc") ? SEI_H264_HEAD : SEI_H265_HEAD;
			mSeiData = new byte[seiHead.length + count +1+ payloadSize +1];
			System.arraycopy(seiHead, 0, mSeiData, 0, seiHead.length);
			int seiOffset = seiHead.length;
			for(int i=0;i<count;i++) {
				mSeiData[seiOffset++]= (byte)0xff;
			}
			mSeiData[seiOffset++]=(byte) (payloadSize%255);//长度位
			//拷贝uuid字符串到数据中,并移动索引位置
			System.arraycopy(UUID_SEI, 0, mSeiData, seiOffset, UUID_SEI.length);
			seiOffset += UUID_SEI.length;
			// 拷贝sei数据到缓存中(超长部分截断),并移动索引位置
			System.arraycopy(seiData, 0, mSeiData, seiOffset, Math.min(seiData.length, payloadSize - UUID_SEI.length));
			// The index advances by the data just copied, so the trailing 0x80 follows the
			// declared payload size.
			seiOffset += payloadSize - UUID_SEI.length;
			mSeiData[seiOffset] = (byte) 0x80;
			Log.i(TAG, "sei data:"+bufferToString(mSeiData, mSeiData.length));
			return true; 
		}
			 
	}
	//返回较大的参数值
	private int max(int a, int b) {
		return a > b ? a : b;
	}

	/**
	 * Width and height are maxed separately across encoders, so 1920x1080 gives 3,110,400 bytes;
	 * each packet must fit this buffer.
	 */
	private int calcOutputBufferSize() {
		int maxOutputBufferSize = 0;
		int videoWidth = 0;
		int videoHeight = 0;
		for (int i = 0; i < mEncoderList.size(); i++) {
			IVideoEncoder encoder = mEncoderList.get(i);
			MediaFormat videoFormat = encoder.getOutputFormat();
			int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
			int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
			videoWidth = max(videoWidth, width);//宽高取大值
			videoHeight = max(videoHeight, height);

		}
		// 宽*高 =像素个数  *3/2 =I420 YUV数据大小
		maxOutputBufferSize = videoWidth * videoHeight * 3 / 2;
		return maxOutputBufferSize;
	}

	@Override
	public void run() {
		final int E_PI_INVALID_CALL = -5001;
		// 编码输出数据Info pts 时间戳 Iframe 标志位 信息
		IVideoEncoder.DataInfo outInfo = new IVideoEncoder.DataInfo();

		int outBufferSize = calcOutputBufferSize();
		byte[] outBuffer = new byte[outBufferSize];//编码出数据大小

		final int extra=512;//为SEI前缀预留的空间
		// Worst case SEI block is 7 head + 1 + 1 + 506 + 1 = 516 bytes, within the 512 + 7 spare
		// bytes added here.
		byte[] seiOutBuffer = new byte[outBufferSize + extra+ SEI_H265_HEAD.length];
		int seiOutLength = 0;
		mLastKeyFrame = new CacheKeyFrame(outBufferSize);
		mLastKeyFrame.dataSize = 0; // no key frame cached yet

		// Incremented before use, so with two encoders reads go 1, 0, 1, 0.
		int index = 0;
		int errCode = 0;
		int encoderCount = mEncoderList.size();
		// Set after a release or a pause so the stream resumes on a key frame.
		boolean bNeedDropNoKeyFrame = false;
		boolean bReleasedResource = false;

		while (mState != IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED) {//push未停止
			if (mState == IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING) { //恢复状态
				if (bReleasedResource) { 
					// 释放资源完成后，重建资源
					createResource();
					bReleasedResource = false;
				}
			} else {//非运行状态 按需释放整个资源
				// The release runs once per request; after that the thread only polls every 100 ms
				// until running resumes and createResource reopens the encoders.
				if ((mIsNeedReleaseResource) && !bReleasedResource) {
					releaseResource();
					mIsNeedReleaseResource = false;
					bReleasedResource = true;
				}

				if (bReleasedResource) {
					sleep(100);
					bNeedDropNoKeyFrame = true;
					continue;
				}
			}

			int length = 0;

			// While paused no output is pulled, so outInfo keeps the last packet's values.
			if (mState != IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED) {
				index += 1;
				index %= encoderCount;  // 取模 遍历所有编码器

				IVideoEncoder encoder = mEncoderList.get(index);
				length = encoder.getOutput(outBuffer, outInfo);//返回编码出数据后帧大小
				if (length <= 0) {
					Log.i(TAG, "can't get encoded video packet:" + length);
					sleep(10);
					continue;
				}
				long encodePts= outInfo.pts;
				//计算最终推流的时间戳 
				outInfo.pts += mSystemRunstartUtc; 
				outInfo.pts -= mSystemReferencePts;
				outInfo.pts+=mOffsetPts*1000;
				
				Log.i(TAG, "pts error video outInfo.pts: " + outInfo.pts/1000+" ms "+" mSystemRunstartUtc: " + mSystemRunstartUtc+" mSystemReferencePts: "+ mSystemReferencePts 
						+" encode_pts "+ encodePts);
				
				if(outInfo.pts <0 ) {
					Log.e(TAG, "pts error video outInfo.pts: " + outInfo.pts+" mSystemRunstartUtc: " + mSystemRunstartUtc+" mSystemReferencePts: "+ mSystemReferencePts 
							+" encode_pts "+ encodePts);
				}
			}

			// Without a writer the pulled packet is dropped.
			if (null == mWriter) {
				continue;
			}

			// Adding 1,000,000 per one-second tick matches the pts unit the log above prints as ms
			// after dividing by 1000. A failed write clears the writer, so later passes skip at
			// the null check above.
			if (mState == IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED) {//暂停时每秒重复推送缓存的关键帧
				sleep(1000);
				bNeedDropNoKeyFrame = true;
				// Nothing is repeated until a key frame has been cached.
				if (0 == mLastKeyFrame.dataSize) {
					continue;
				}
				mLastKeyFrame.pts+=1000*1000;
				// 缓存帧进行推流
				errCode = mWriter.write(1, index, mLastKeyFrame.data, mLastKeyFrame.dataSize,
						mLastKeyFrame.pts, true);

				if (0 != errCode) {
					if (E_PI_INVALID_CALL != errCode) {
						mStateListerner.notifyPusherState(mState, -3006,
								"write packet failed");
					}
					mWriter = null;
					Log.e(TAG, "PUSHER_STATE_PAUSED, errCode = " + errCode);
				}
				continue;
			}

			// Once set, this flag drops every non-key frame until the first key frame arrives.
			if (bNeedDropNoKeyFrame) {
				if (!outInfo.isKeyFrame) {
					continue;
				}
				bNeedDropNoKeyFrame = false;
			}

			// The cached copy holds the frame without the SEI prefix, so paused repeats carry no
			// SEI.
			if (outInfo.isKeyFrame) {
				// 缓存帧加上SEI字符串
				synchronized (this) {
					if (null != mSeiData) {
						seiOutLength = length;
						System.arraycopy(mSeiData, 0, seiOutBuffer, 0, mSeiData.length);
						System.arraycopy(outBuffer, 0, seiOutBuffer, mSeiData.length, seiOutLength);	
						seiOutLength+=mSeiData.length;
					}
				}
				// 最后一帧关键帧，用于数据未完全进行的推流用
				System.arraycopy(outBuffer, 0, mLastKeyFrame.data, 0, length);
				mLastKeyFrame.dataSize = length;
				mLastKeyFrame.pts = outInfo.pts;
				

			}
			
			// seiOutLength is set only under the lock above, so SEI data set after the key-frame
			// copy waits for the next key frame.
			if (outInfo.isKeyFrame && seiOutLength > 0) {  
				errCode = mWriter.write(1, index, seiOutBuffer, seiOutLength,
						outInfo.pts, outInfo.isKeyFrame);
				
			} else {  
				errCode = mWriter.write(1, index, outBuffer, length,
						outInfo.pts, outInfo.isKeyFrame);
			}

			// 2001 keeps the writer and only reports; any other negative code clears it, reporting
			// -3006 unless it is -5001; positive codes other than 2001 are ignored.
			if (2001 == errCode) {
				if (null != mStateListerner) {
					mStateListerner.notifyPusherState(mState, errCode,
							"no tcp client");
				}
				continue;
			}else if (errCode < 0){
				if (null != mStateListerner) {
					if (E_PI_INVALID_CALL != errCode) {
						mStateListerner.notifyPusherState(mState, -3006,
								"write packet failed");
					}
					mWriter = null;
				}
			}
		}
		
		Log.i(TAG, "video write packet thread exit");
	}

	/**
	 * Each byte is printed in hex without zero padding, so 0x05 shows as "5 ".
	 */
	private String bufferToString(byte[] buffer,int length) {
			String result= "";				 
			for (int i = 0; i < length; i++) { 
				result+= Integer.toHexString(buffer[i]&0xff) +" "; 
			} 
		return result;
	}
	/**
	 * Opens each encoder with the VideoInfo at the same index and registers its new input surface
	 * as "video N". It stops at the first failed open, reporting and returning -12003.
	 */
	private int createResource() {
		Log.i(TAG, "reopen video encoder");
		int errCode = 0;

		for (int index = 0; index < mEncoderList.size(); index++) {
			VideoInfo info = mInfoList.get(index);
			IVideoEncoder encoder = mEncoderList.get(index);
			int ret = encoder.open(info.width, info.height, info.fps, info.bitrate);
			if (ret < 0) {
				errCode = -12003;
				if (null != mStateListerner) {
					mStateListerner.notifyPusherState(mState, errCode,
							"video encoder open failed:" + ret);
				}
				return errCode;
			}

			// 添加视频编码器surface
			if (null != mEncodeVideoListerner) {
				Surface surface = encoder.getInputSurface();
				mEncodeVideoListerner.updateSurface("video " + index, surface);
			}
		}

		return errCode;
	}

	/**
	 * Closes each encoder; createResource reopens them when running resumes.
	 */
	private void releaseResource() {
		Log.i(TAG, "release video encoder");

		for (int index = 0; index < mEncoderList.size(); index++) {
			IVideoEncoder encoder = mEncoderList.get(index);
			encoder.close();
		}
	}
}
