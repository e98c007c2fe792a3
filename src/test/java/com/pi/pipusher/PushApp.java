/*
 * Drives one pusher the way an app does and reads back what it produced. tracks declares the audio
 * and video tracks, begin starts the pusher, start also waits for code 4002 and then runs a thread
 * that paints each frame into the newest surface handed over through updateSurface, and stop waits
 * for 3001 before ending that thread. Every code from notifyPusherState lands in codes, which
 * await polls, so begin clears it before each run. Media opens a url or file with FFmpeg and keeps
 * each packet's media type, pts in microseconds, key flag and bytes, plus each stream's extradata.
 */
package com.pi.pipusher;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avformat.av_read_frame;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_version;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;
import static org.bytedeco.ffmpeg.global.avutil.av_make_q;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale_q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Test helper: an app driving one pusher as the README's example does, and what FFmpeg reads
 * back from an output.
 */
public class PushApp implements IPusherStateListerner, IPusherEncodeVideoListerner
{
    /**
     * One pusher per app; the tracks, outputs, start and stop of a test all go through it.
     */
    public final IPusher pusher = PusherFactory.createPusher();
    /**
     * Every errorCode from notifyPusherState in arrival order; a copy-on-write list because
     * listener callbacks add to it while await and the tests read it, possibly from other threads.
     */
    public final List<Integer> codes = new CopyOnWriteArrayList<>();
    /**
     * Filled by updateSurface, with the matching id at the same index in surfaceIds.
     */
    public final List<Surface> surfaces = new CopyOnWriteArrayList<>();
    public final List<String> surfaceIds = new CopyOnWriteArrayList<>();
    /**
     * Null until start creates the drawing thread; stop only interrupts it when it exists.
     */
    private Thread mDrawer = null;

    /**
     * The mic at 44100 Hz stereo, one 320x240 25 fps video track and the video listener.
     */
    public PushApp tracks(String videoEncoder, int videoBitrate)
    {
        // Each declaration must return 0, so a refused track fails the test at once.
        assertEquals(0, pusher.addAudioTrackInfo(IPusher.AUDIO_SOURCE_ID_MIC, IPusher.ENCODER_ID_AAC, 44100, 2, 16, 64000));
        assertEquals(0, pusher.addVideoTrackInfo(videoEncoder, 320, 240, 25, videoBitrate));
        assertEquals(0, pusher.setEncodeVideoListerner(this));
        return this;
    }

    public PushApp tracks()
    {
        // H.264 at 400000 is the default other tests rely on: 400000 / 25 fps = 16000 bits, about
        // 2000 bytes a frame.
        return tracks(IPusher.ENCODER_ID_H264, 400000);
    }

    public void begin()
    {
        // Clearing first means codes holds only this run's reports, so await cannot match a code
        // left from an earlier run.
        codes.clear();
        assertEquals(0, pusher.start(this));
    }

    /**
     * Starts, waits for 4002, then draws a frame every 40 ms into the newest surface.
     */
    public PushApp start()
    {
        begin();
        // Drawing starts only after code 4002 arrives; await fails the test after 10 s without it.
        await(4002, 10000);
        mDrawer = new Thread(() -> {
            try {
                while (true) {
                    // The newest surface is picked each round, so after a later updateSurface the
                    // same thread draws into the new one.
                    Surface surface = surfaces.isEmpty() ? null : surfaces.get(surfaces.size() - 1);
                    if (surface != null && surface.isValid()) {
                        Canvas canvas = surface.lockCanvas(null);
                        canvas.drawColor(Color.RED);
                        surface.unlockCanvasAndPost(canvas);
                    }
                    // 40 ms between frames matches the 25 fps declared in tracks.
                    Thread.sleep(40);
                }
            } catch (InterruptedException | IllegalStateException e) {
                // stopped, or the surface was released: drawing ends
            }
        });
        mDrawer.start();
        return this;
    }

    public void stop() throws InterruptedException
    {
        pusher.stop();
        // Waits up to 15 s for code 3001 before ending the drawer; interrupt breaks its sleep,
        // which ends the loop, and join waits for that.
        await(3001, 15000);
        if (mDrawer != null) {
            mDrawer.interrupt();
            mDrawer.join();
        }
    }

    public void await(int code, long millis)
    {
        // Polls every 20 ms until the code is present or millis have passed; a code reported
        // before the call, after the last clear, counts too.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; sleep(20)) {
            if (codes.contains(code)) {
                return;
            }
        }
        fail("no code " + code + " in " + codes);
    }

    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers, including lambdas, need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static int freePort() throws IOException
    {
        // Port 0 lets the system pick a port; the socket is closed on return so the test or the
        // pusher can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void notifyPusherState(PusherState state, int errorCode, String message)
    {
        // Only the code is kept; state and message are dropped.
        codes.add(errorCode);
    }

    @Override
    public int updateSurface(String id, Surface surface)
    {
        surfaceIds.add(id);
        surfaces.add(surface);
        // Every surface is accepted with 0.
        return 0;
    }

    public static class Packet
    {
        public int     type;
        public long    pts;
        public boolean isKey;
        public byte[]  data;
    }

    /**
     * What FFmpeg reads from a url: extradata per stream, and packets with their media type and
     * pts in microseconds.
     */
    public static class Media
    {
        /**
         * One entry per stream, at the stream's index, filled only after reading ends; a stream
         * without extradata gets an empty array.
         */
        public final List<byte[]> extradata = new ArrayList<>();
        public final List<Packet> packets = new CopyOnWriteArrayList<>();
        /**
         * Stays 1 until avformat_open_input returns, then holds its result, negative on failure.
         */
        public volatile int openResult = 1;

        /**
         * Reads until the end, an error or maxPackets; options are name, value pairs.
         */
        public Media read(String url, int maxPackets, String... options)
        {
            // Options come in pairs: options[i] is the name and options[i + 1] its value.
            AVDictionary dict = new AVDictionary(null);
            for (int i = 0; i < options.length; i += 2) {
                av_dict_set(dict, options[i], options[i + 1], 0);
            }
            AVFormatContext ctx = new AVFormatContext(null);
            openResult = avformat_open_input(ctx, url, null, dict);
            if (openResult < 0) {
                return this;
            }
            AVPacket pkt = av_packet_alloc();
            // The size check comes first, so no packet is read past maxPackets; a negative
            // av_read_frame, at end or on error, also ends the loop.
            while (packets.size() < maxPackets && av_read_frame(ctx, pkt) >= 0) {
                AVStream stream = ctx.streams(pkt.stream_index());
                if (pkt.pts() == AV_NOPTS_VALUE) {
                    // RTP before its timing is known
                    av_packet_unref(pkt);
                    continue;
                }
                Packet packet = new Packet();
                packet.type = stream.codecpar().codec_type();
                // Rescales pts to microseconds, e.g. 90000 in a 1/90000 time base becomes 1000000.
                packet.pts = av_rescale_q(pkt.pts(), stream.time_base(), av_make_q(1, 1000000));
                // Bit 1 of the flags is FFmpeg's key-frame flag.
                packet.isKey = (pkt.flags() & 1) != 0;
                packet.data = new byte[pkt.size()];
                // The bytes are copied into the Java array before av_packet_unref releases the
                // packet's buffer.
                pkt.data().get(packet.data);
                packets.add(packet);
                av_packet_unref(pkt);
            }
            av_packet_free(pkt);
            // streams may appear while reading (FLV)
            for (int i = 0; i < ctx.nb_streams(); i++) {
                AVCodecParameters par = ctx.streams(i).codecpar();
                byte[] bytes = new byte[par.extradata_size()];
                if (bytes.length > 0) {
                    par.extradata().get(bytes);
                }
                extradata.add(bytes);
            }
            avformat_close_input(ctx);
            return this;
        }

        public Media read(String url)
        {
            // No options and no packet limit: reads to the end or the first error.
            return read(url, Integer.MAX_VALUE);
        }

        public Thread readInBackground(String url, String... options)
        {
            // FFmpeg's natives load here, so the thread is listening soon after it starts
            avformat_version();
            Thread thread = new Thread(() -> read(url, Integer.MAX_VALUE, options));
            thread.start();
            // The 500 ms pause gives the reader time to open its url before the caller starts
            // pushing.
            sleep(500);
            return thread;
        }

        public List<Packet> of(int type)
        {
            // Keeps arrival order, so get(0) is the first packet of that media type.
            return packets.stream().filter(p -> p.type == type).collect(Collectors.toList());
        }
    }
}
