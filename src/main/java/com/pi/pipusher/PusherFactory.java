/*
 * Single entry point returning a new Pusher as the IPusher implementation.
 */
package com.pi.pipusher;

public class PusherFactory
{
    public static IPusher createPusher()
    {
        return new Pusher();
    }
}
