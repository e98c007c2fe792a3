package com.pi.pipusher;

public class PusherFactory
{
    /**
     * Every call returns a new, independent pusher.
     */
    public static IPusher createPusher()
    {
        IPusher pusher = new Pusher();
        return pusher;
    }
}
