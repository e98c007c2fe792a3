package com.pi.pipusher;

import static com.pi.pipusher.PushApp.freePort;
import static com.pi.pipusher.PushApp.sleep;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pi.pipusher.PushApp.Media;
import com.pi.pipusher.PushApp.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Each network output against a receiver on 127.0.0.1 started by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest
{
    /**
     * Pushes to type/url for 2 s while FFmpeg reads receiverUrl, and checks both streams arrived
     * with their extradata and timestamps.
     */
    private Media pushTo(String type, String url, String receiverUrl, String... options) throws Exception
    {
        Media media = new Media();
        // The receiver thread opens receiverUrl as a listener first; readInBackground pauses 500
        // ms so the listener is up before the pusher connects.
        Thread receiver = media.readInBackground(receiverUrl, options);
        PushApp app = new PushApp().tracks();
        // 0 means the output was accepted; a nonzero result fails the test before anything starts.
        assertEquals(0, app.pusher.addOutput(type, url, 3000));
        app.start();
        sleep(2000);
        app.stop();
        // Stopping the pusher ends the stream and with it the receiver's read loop; join waits at
        // most 10 s for that.
        receiver.join(10000);
        List<Packet> video = media.of(AVMEDIA_TYPE_VIDEO);
        List<Packet> audio = media.of(AVMEDIA_TYPE_AUDIO);
        // At 25 fps, 2 s gives about 50 video frames, and AAC at 44100 Hz with 1024 samples a
        // frame gives about 86, so 20 and 40 leave room for startup.
        assertTrue(video.size() > 20 && audio.size() > 40);
        // the SPS in the stream header, or in front of the key frame for MPEG-TS
        assertTrue(containsSps(media.extradata.get(0)) || containsSps(video.get(0).data));
        // Both pts are in microseconds, so the first video and audio packets must be within 0.5 s
        // of each other.
        assertTrue(Math.abs(video.get(0).pts - audio.get(0).pts) < 500000);
        return media;
    }

    /**
     * Looks for byte 0x67, an H.264 NAL header of type 7 (SPS), followed by 0x42, the baseline
     * profile byte; the bound i + 1 < length keeps the pair inside the array, and an empty array
     * gives false.
     */
    private static boolean containsSps(byte[] data)
    {
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == 0x67 && data[i + 1] == 0x42) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rtmp() throws Exception
    {
        String url = "rtmp://127.0.0.1:" + freePort() + "/live/stream";
        // The FFmpeg option listen 1 makes the RTMP reader act as the server the pusher connects
        // to.
        pushTo(IPusher.OUTPUT_TYPE_RTMP, url, url, "listen", "1");
    }

    @Test
    public void rtsp() throws Exception
    {
        String url = "rtsp://127.0.0.1:" + freePort() + "/live";
        // rtsp_flags listen makes FFmpeg wait as an RTSP server for the pusher to send to it.
        pushTo(IPusher.OUTPUT_TYPE_RTSP, url, url, "rtsp_flags", "listen");
    }

    @Test
    public void srt() throws Exception
    {
        String url = "srt://127.0.0.1:" + freePort();
        // mode=listener goes only on the receiver's url, so FFmpeg listens and the pusher, given
        // the bare url, calls it.
        pushTo(IPusher.OUTPUT_TYPE_SRT, url, url + "?mode=listener");
    }

    @Test
    public void rtpCarriesMpegTs() throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            // Each receive waits at most 5 s and then throws, which fails the test if no datagram
            // comes.
            socket.setSoTimeout(5000);
            PushApp app = new PushApp().tracks();
            app.pusher.addOutput(IPusher.OUTPUT_TYPE_RTP, "rtp://127.0.0.1:" + socket.getLocalPort(), 3000);
            app.start();
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            for (int i = 0; i < 20; i++) {
                // The 2048-byte buffer is reused for every datagram; getLength gives the size of
                // the latest one.
                socket.receive(packet);
                byte[] data = packet.getData();
                // RTP version 2, payload type 33 (MP2T), then 188-byte TS packets
                assertEquals(0x80, data[0] & 0xc0);
                assertEquals(33, data[1] & 0x7f);
                // The 12-byte fixed RTP header is followed by 0x47, the MPEG-TS sync byte; for
                // example a 1328-byte datagram is 12 + 7 × 188, seven TS packets.
                assertEquals(0x47, data[12]);
                assertEquals(0, (packet.getLength() - 12) % 188);
            }
            app.stop();
        }
    }

    @Test
    public void tcpClientsGetTheStream() throws Exception
    {
        int port = freePort();
        PushApp app = new PushApp().tracks();
        // The TCP output takes host:port with no scheme and serves the clients that connect to it.
        app.pusher.addOutput(IPusher.OUTPUT_TYPE_TCP, "127.0.0.1:" + port, 3000);
        app.start();
        Media media = new Media();
        // The client connects only after start; rw_timeout is in microseconds, so a read stalls at
        // most 3 s once the pusher stops sending.
        Thread client = media.readInBackground("tcp://127.0.0.1:" + port, "rw_timeout", "3000000");
        sleep(2000);
        app.stop();
        client.join(10000);
        assertTrue(media.of(AVMEDIA_TYPE_VIDEO).size() > 20 && media.of(AVMEDIA_TYPE_AUDIO).size() > 40);
    }

    @Test
    public void rtspSendsUserAndPassword() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0)) {
            PushApp app = new PushApp().tracks();
            app.pusher.addOutputWithAuth(IPusher.OUTPUT_TYPE_RTSP, "rtsp://127.0.0.1:" + server.getLocalPort() + "/live", 3000, "user", "secret");
            // begin rather than start: start would wait for 4002, which cannot arrive while this
            // server only answers 401.
            app.begin();
            List<String> retry = new ArrayList<>();
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String cseq = "";
                // Reads the first request's header lines up to the blank line, keeping the last
                // CSeq line so the 401 reply can echo it.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    cseq = line.startsWith("CSeq") ? line : cseq;
                }
                socket.getOutputStream().write(("RTSP/1.0 401 Unauthorized\r\n" + cseq
                        + "\r\nWWW-Authenticate: Basic realm=\"pi\"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                // The retried request must arrive on the same connection; its header lines are
                // gathered until a blank line or end of stream.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    retry.add(line);
                }
            }
            // The expected header is Basic followed by the base64 of user:secret.
            String basic = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.US_ASCII));
            assertTrue(retry.toString(), retry.contains("Authorization: Basic " + basic));
            app.stop();
        }
    }

    @Test
    public void reconnectOpensASecondConnectionAndReportsFailures() throws Exception
    {
        String url = "rtmp://127.0.0.1:" + freePort() + "/live/stream";
        Media first = new Media();
        Media second = new Media();
        // One thread serves two RTMP listens in turn, so the second listen opens only after the
        // first connection has ended.
        Thread receiver = new Thread(() -> {
            first.read(url, Integer.MAX_VALUE, "listen", "1");
            // the second connection is dropped after 50 packets
            second.read(url, 50, "listen", "1");
        });
        receiver.start();
        sleep(1000);
        PushApp app = new PushApp().tracks();
        app.pusher.addOutput(IPusher.OUTPUT_TYPE_RTMP, url, 3000);
        app.start();
        sleep(1000);
        // the receiver listens again only after the first connection has ended: retried until then
        for (int i = 0; i < 5; i++) {
            // Clearing codes lets each round see only what its own reconnect reported; seeing
            // -11008 within the second means the listener was not back yet, and the loop tries
            // again, up to 5 times.
            app.codes.clear();
            assertEquals(0, app.pusher.reconnectServer());
            sleep(1000);
            if (!app.codes.contains(-11008)) {
                break;
            }
        }
        receiver.join(10000);
        assertTrue(first.packets.size() > 20);
        // The second read stops at exactly 50 packets and closes its connection, which the pusher
        // must then report as -3006.
        assertEquals(50, second.packets.size());
        app.await(-3006, 5000);

        app.codes.clear();
        // With no listener left, a reconnect must end in -11008 within 5 s.
        app.pusher.reconnectServer();
        app.await(-11008, 5000);
        app.stop();
    }
}
