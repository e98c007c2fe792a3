/*
 * Drives one PiWriterProxy through its life cycle and checks each return code. The first test runs
 * declare, add MP4 file, open, write and close twice on the same writer. Writes give -5001 before
 * open and after close, 0 on the declared audio track while open, and a negative code for an
 * undeclared track. Each file is then read back with Media and must hold ten audio packets. The
 * second test opens a TCP output on a free local port and expects writes to return 2001 until a
 * socket connects, then 0.
 */
package com.pi.piwriterproxy;

import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pi.pipusher.IPusher;
import com.pi.pipusher.PushApp;
import com.pi.pipusher.PushApp.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;

/**
 * The writer on its own: when it takes packets, and closing then declaring and opening again.
 */
@RunWith(RobolectricTestRunner.class)
public class PiWriterProxyTest
{
    private static final byte[] AAC_CONFIG = {0x12, 0x10};
    private static final byte[] FRAME = new byte[100];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int declareAudio(PiWriterProxy writer)
    {
        return writer.addAudioTrackInfo(0, "audio/mp4a-latm", 44100, 2, 16, 64000, AAC_CONFIG, 2);
    }

    @Test
    public void writesOnlyWhileOpenAndReopensAfterClose() throws Exception
    {
        PiWriterProxy writer = new PiWriterProxy();
        assertTrue(writer.addVideoTrackInfo(0, "video/vp8", 320, 240, 25, 400000, null, 0) < 0);
        assertTrue(writer.addOutput("pi_output_type_hls", "x", 1000) < 0);
        // Reusing the writer for a second file checks that close leaves it ready to be declared
        // and opened again.
        for (String name : new String[] {"one.mp4", "two.mp4"}) {
            assertEquals(0, declareAudio(writer));
            assertEquals(0, writer.addOutputFile(IPusher.OUTPUT_TYPE_MP4, new File(folder.getRoot(), name).getPath(), 0));
            assertEquals(-5001, writer.write(2, 0, FRAME, FRAME.length, 0, true));
            assertTrue(writer.getSendSpeed() < 0 && writer.setOutputPath("x.mp4") < 0);
            assertEquals(0, writer.open());
            for (int i = 0; i < 10; i++) {
                // Timestamps step by 23220, so the ten packets run from 0 to 208980.
                assertEquals(0, writer.write(2, 0, FRAME, FRAME.length, i * 23220L, true));
            }
            // a track that was not declared
            assertTrue(writer.write(1, 0, FRAME, FRAME.length, 0, true) < 0);
            writer.close();
            assertEquals(-5001, writer.write(2, 0, FRAME, FRAME.length, 0, true));
        }
        for (String name : new String[] {"one.mp4", "two.mp4"}) {
            assertEquals(10, new Media().read(new File(folder.getRoot(), name).getPath()).of(AVMEDIA_TYPE_AUDIO).size());
        }
    }

    @Test
    public void tcpAnswers2001UntilAClientConnects() throws Exception
    {
        int port = PushApp.freePort();
        PiWriterProxy writer = new PiWriterProxy();
        declareAudio(writer);
        writer.addOutput(IPusher.OUTPUT_TYPE_TCP, ":" + port, 1000);
        assertEquals(0, writer.open());
        assertEquals(2001, writer.write(2, 0, FRAME, FRAME.length, 0, true));
        assertTrue(writer.setOutputPath("x.mp4") < 0);
        try (Socket client = new Socket("127.0.0.1", port)) {
            int ret = 2001;
            // At most 100 polls 10 ms apart, about one second, give the writer time to see the
            // connection.
            for (int i = 0; i < 100 && ret == 2001; i++) {
                PushApp.sleep(10);
                ret = writer.write(2, 0, FRAME, FRAME.length, 0, true);
            }
            assertEquals(0, ret);
        }
        writer.close();
    }
}
