package com.pi.example;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import com.pi.pipusher.IPusher;
import com.pi.pipusher.PusherFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example app: pushes the microphone and drawn frames to one output for a few seconds.
 * mvn -B test -Dtest=PushExample [-Dpush.type=... -Dpush.url=... -Dpush.video=h265 -Dpush.seconds=5]
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample
{
    private volatile Surface mSurface = null;

    @Test
    public void push() throws Exception
    {
        String type = System.getProperty("push.type", IPusher.OUTPUT_TYPE_MP4);
        String url = System.getProperty("push.url", "target/example.mp4");
        boolean h265 = "h265".equals(System.getProperty("push.video"));
        int seconds = Integer.parseInt(System.getProperty("push.seconds", "5"));

        IPusher pusher = PusherFactory.createPusher();
        pusher.addAudioTrackInfo(IPusher.AUDIO_SOURCE_ID_MIC, IPusher.ENCODER_ID_AAC, 44100, 2, 16, 64000);
        pusher.addVideoTrackInfo(h265 ? IPusher.ENCODER_ID_H265 : IPusher.ENCODER_ID_H264, 640, 480, 25, 1000000);
        if (IPusher.OUTPUT_TYPE_MP4.equals(type)) {
            pusher.addOutputFile(type, url, 0);
        } else {
            pusher.addOutput(type, url, 5000);
        }
        // keeps the surface it is handed, and the new one after a rebuild
        pusher.setEncodeVideoListerner((id, surface) -> {
            System.out.println("surface for " + id);
            mSurface = surface;
            return 0;
        });

        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        int ret = pusher.start((state, code, message) -> {
            System.out.println("state=" + state + " code=" + code + " message=" + message);
            if (code == 4002) {
                ready.countDown();
            } else if (code == 3001) {
                stopped.countDown();
            }
        });
        System.out.println("start: " + ret);
        // draws once the pusher is ready
        ready.await(10, TimeUnit.SECONDS);

        long next = System.currentTimeMillis();
        long end = next + seconds * 1000L;
        long nextSpeed = next + 1000;
        int frame = 0;
        while (next < end) {
            Surface surface = mSurface;
            if (surface != null && surface.isValid()) {
                try {
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(frame++ % 50 < 25 ? Color.BLUE : Color.YELLOW);
                    surface.unlockCanvasAndPost(canvas);
                } catch (IllegalStateException e) {
                    // released while drawing: the next surface comes through the listener
                }
            }
            if (System.currentTimeMillis() >= nextSpeed) {
                System.out.println("send speed: " + pusher.getCurSendSpeed() + " bit/s");
                nextSpeed += 1000;
            }
            next += 40;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }

        pusher.stop();
        System.out.println("stopped: " + stopped.await(10, TimeUnit.SECONDS));
    }
}
