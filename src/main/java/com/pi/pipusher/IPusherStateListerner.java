/*
 * Lifecycle states, plus a callback reporting a state together with an error code and message.
 */
package com.pi.pipusher;

public interface IPusherStateListerner
{
    public enum PusherState
    {
    	PUSHER_STATE_READY,
    	PUSHER_STATE_RUNNING,
    	PUSHER_STATE_PAUSED,
    	PUSHER_STATE_STOPPED,
    };

    void notifyPusherState(PusherState state, int errorCode, String message);
}
