/*
 * One-shot video setup task. When run, it marks itself running and hands each encoder's input
 * surface to the encode-video listener, then returns. Without that listener, it reports -10012 to
 * the state listener, if one is set, and exits without touching the encoders.
 */
package com.pi.pipusher;

import android.util.Log;
import android.view.Surface;

import com.pi.piencoder.IVideoEncoder;

import java.util.List;

class VideoEncodeProcess extends PiPusherProcess implements Runnable
{
    private final String             TAG               = "VideoProcess";
	private List<IVideoEncoder> mEncoderList      = null;
	private IPusherStateListerner mStateListerner = null;
	private IPusherEncodeVideoListerner mEncodeVideoListerner = null;
	
	public VideoEncodeProcess(
			List<IVideoEncoder> encoderList,  
			IPusherStateListerner stateListerner,
			IPusherEncodeVideoListerner encodeVideoListerner) 
	{
		mEncoderList = encoderList;
		mStateListerner = stateListerner;
		mEncodeVideoListerner = encodeVideoListerner;
	}
	
	@Override
	public void run() 
	{
		mState = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;
		
		if (mEncodeVideoListerner == null)
		{
			Log.e(TAG, "don't set video encoding listerner, can't update video frames");
			if (mStateListerner != null) {
				mStateListerner.notifyPusherState(mState, -10012, "don't set video encoding listerner");
			}
			return ;
		}
		
		// Ids come from list position, so with two encoders the listener receives "video 0" and
		// then "video 1".
		for (int i = 0; i < mEncoderList.size(); i++)
		{
			IVideoEncoder encoder = mEncoderList.get(i);
			Surface surface = encoder.getInputSurface();
			mEncodeVideoListerner.updateSurface("video " + i, surface);
		}
	}
}
