/*
 * Base for the worker processes. It holds the writer, a release-on-pause flag and a volatile
 * state. Other threads change that state through pause, resume and stop, while the worker's run
 * loop polls it. State writes happen under mutex; the flag is written after the state, outside the
 * lock.
 */
package com.pi.pipusher;

import com.pi.piwriterproxy.IWriterProxy;

class PiPusherProcess {
	protected volatile boolean  mIsNeedReleaseResource = false;
	protected IWriterProxy mWriter = null;
	protected Object   mutex = new Object();
	protected volatile IPusherStateListerner.PusherState mState = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;

	public void pause(boolean bIsNeedReleaseResource) {
		synchronized (mutex) {
			mState = IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED;
		}
		mIsNeedReleaseResource = bIsNeedReleaseResource;
	}

    public void setWriter(IWriterProxy mWriter) {
        this.mWriter = mWriter;
    }
		
	public void resume() {
		synchronized (mutex) {
			mState = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;
		}
	}

	public void stop() {
		synchronized (mutex) {
			mState = IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED;
		}
	}
}
