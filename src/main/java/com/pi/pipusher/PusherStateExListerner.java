/*
 * State listener that keeps outcomes for later polling. Each notification overwrites the stored
 * state, but the error code is replaced and logged only when the new code is negative. A later
 * zero or positive code therefore keeps the previous error until setErrCode resets it.
 */
package com.pi.pipusher;

import android.util.Log;

public class PusherStateExListerner implements IPusherStateListerner 
{
    private final String TAG = "PusherStateExListerner";
    
	private IPusherStateListerner.PusherState mState    = IPusherStateListerner.PusherState.PUSHER_STATE_READY;
	private int  mErrorCode = 0;
	
	public PusherStateExListerner() {
		mState = IPusherStateListerner.PusherState.PUSHER_STATE_READY;
		mErrorCode = 0;
	}
	
	public IPusherStateListerner.PusherState getState() {
		return mState;
	}
	
	public int getErrCode() {
		return mErrorCode;
	}
	public void setErrCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	@Override
	public void notifyPusherState(IPusherStateListerner.PusherState state, int errorCode, String message) {
		mState = state;
		if (errorCode < 0) {
			Log.e(TAG, "error occurs: state=" + state
				+ ", errorCode=" + errorCode
				+ ", message=" + message);
			mErrorCode = errorCode;
		}
	}

}
