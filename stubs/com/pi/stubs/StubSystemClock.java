/*
 * Stand-in for the device's uptime clock (a Robolectric shadow of SystemClock): uptimeMillis()
 * runs in real time, so the pusher and StubMediaCodec's surface frames read one clock, as on a
 * device.
 */
package com.pi.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SystemClock.class)
public class StubSystemClock
{
    @Implementation
    protected static long uptimeMillis()
    {
        // Origin is arbitrary here, unlike Android, which counts from boot.
        return System.nanoTime() / 1000000;
    }
}
