package com.pi.piwriterproxy;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_HEVC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_INPUT_BUFFER_PADDING_SIZE;
import static org.bytedeco.ffmpeg.global.avcodec.AV_PKT_FLAG_KEY;
import static org.bytedeco.ffmpeg.global.avcodec.av_new_packet;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.avformat.AVFormatContext.AVFMT_FLAG_CUSTOM_IO;
import static org.bytedeco.ffmpeg.avformat.AVFormatContext.AVFMT_FLAG_FLUSH_PACKETS;
import static org.bytedeco.ffmpeg.global.avformat.AVFMT_NOFILE;
import static org.bytedeco.ffmpeg.global.avformat.AVIO_FLAG_WRITE;
import static org.bytedeco.ffmpeg.global.avformat.av_interleaved_write_frame;
import static org.bytedeco.ffmpeg.global.avformat.av_write_trailer;
import static org.bytedeco.ffmpeg.global.avformat.avformat_alloc_output_context2;
import static org.bytedeco.ffmpeg.global.avformat.avformat_free_context;
import static org.bytedeco.ffmpeg.global.avformat.avformat_new_stream;
import static org.bytedeco.ffmpeg.global.avformat.avformat_write_header;
import static org.bytedeco.ffmpeg.global.avformat.avio_alloc_context;
import static org.bytedeco.ffmpeg.global.avformat.avio_closep;
import static org.bytedeco.ffmpeg.global.avformat.avio_context_free;
import static org.bytedeco.ffmpeg.global.avformat.avio_open2;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_free;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;
import static org.bytedeco.ffmpeg.global.avutil.av_free;
import static org.bytedeco.ffmpeg.global.avutil.av_make_q;
import static org.bytedeco.ffmpeg.global.avutil.av_malloc;
import static org.bytedeco.ffmpeg.global.avutil.av_mallocz;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale_q;

import android.util.Log;

import com.pi.pipusher.IPusher;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avformat.Write_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writer on FFmpeg: write() queues packets, one sender thread muxes each into every output.
 */
public class PiWriterProxy implements IWriterProxy
{
    private static final String TAG = "PiWriterProxy";

    private static final int E_PI_INVALID_CALL  = -5001;
    private static final int E_PI_INVALID_PARAM = -5002;
    private static final int E_PI_NOT_SUPPORT   = -5003;
    private static final int E_PI_LISTEN_FAILED = -5004;
    private static final int NO_TCP_CLIENT      = 2001;
    private static final int OUTPUT_OPENED      = 4001;

    private static final int STREAM_TYPE_VIDEO  = 1;
    private static final int STREAM_TYPE_AUDIO  = 2;
    private static final int IO_BUFFER_SIZE     = 32768;

    private static class Track
    {
        int    streamType;
        int    index;
        int    codecId;
        int    width;
        int    height;
        int    fps;
        int    samplerate;
        int    channels;
        int    bitrate;
        long   durationUs;
        byte[] extradata;
    }

    private static class Output
    {
        String type;
        String url;
        String user;
        String password;
        int    timeoutMillSec;
        int    blockDuration;

        AVFormatContext ctx = null;
        long[]          lastDts;
        // tcp only: the listening socket and the callback that hands it the muxed bytes
        TcpServer       server = null;
        Write_packet_Pointer_BytePointer_int writeCallback = null;
    }

    private static class Packet
    {
        final int     track;
        final byte[]  data;
        final long    pts;
        final boolean isKeyFrame;

        Packet(int track, byte[] data, long pts, boolean isKeyFrame)
        {
            this.track = track;
            this.data = data;
            this.pts = pts;
            this.isKeyFrame = isKeyFrame;
        }
    }

    // queued after the last packet to end the sender
    private static final Packet STOP = new Packet(-1, null, 0, false);

    private final Object mLock = new Object();
    private final List<Track> mTracks = new ArrayList<>();
    private final List<Output> mOutputs = new ArrayList<>();
    private final LinkedBlockingQueue<Packet> mQueue = new LinkedBlockingQueue<>();
    private final AtomicLong mSentBytes = new AtomicLong();
    private final AtomicLong mQueuedBytes = new AtomicLong();
    // the time base of write()'s timestamps
    private final AVRational mMicrosecond = av_make_q(1, 1000000);

    private IWriterStateCallback mCallback = null;
    private Thread mSender = null;
    private volatile boolean mOpen = false;
    private volatile int mSendError = 0;
    private volatile String mNextPath = null;

    @Override
    public void setCallback(IWriterStateCallback callback)
    {
        mCallback = callback;
    }

    @Override
    public int addVideoTrackInfo(int index, String mime, int width, int height, int fps, int bitrate, byte[] extradata, int extradataLen)
    {
        Track track = new Track();
        if ("video/avc".equalsIgnoreCase(mime)) {
            track.codecId = AV_CODEC_ID_H264;
        } else if ("video/hevc".equalsIgnoreCase(mime)) {
            track.codecId = AV_CODEC_ID_HEVC;
        } else {
            Log.e(TAG, "can't support video:" + mime);
            return E_PI_NOT_SUPPORT;
        }
        track.streamType = STREAM_TYPE_VIDEO;
        track.width = width;
        track.height = height;
        track.fps = fps;
        track.durationUs = fps > 0 ? 1000000L / fps : 0;
        return addTrack(track, index, bitrate, extradata, extradataLen);
    }

    @Override
    public int addAudioTrackInfo(int index, String mime, int samplerate, int channels, int bitsPerSample, int bitrate, byte[] extradata, int extradataLen)
    {
        if (!"audio/mp4a-latm".equalsIgnoreCase(mime)) {
            Log.e(TAG, "can't support audio:" + mime);
            return E_PI_NOT_SUPPORT;
        }
        Track track = new Track();
        track.codecId = AV_CODEC_ID_AAC;
        track.streamType = STREAM_TYPE_AUDIO;
        track.samplerate = samplerate;
        track.channels = channels;
        // one AAC frame holds 1024 samples
        track.durationUs = samplerate > 0 ? 1024L * 1000000L / samplerate : 0;
        return addTrack(track, index, bitrate, extradata, extradataLen);
    }

    private int addTrack(Track track, int index, int bitrate, byte[] extradata, int extradataLen)
    {
        track.index = index;
        track.bitrate = bitrate;
        if (extradata != null && extradataLen > 0) {
            track.extradata = Arrays.copyOf(extradata, extradataLen);
        }
        synchronized (mLock) {
            mTracks.add(track);
        }
        return 0;
    }

    @Override
    public int addOutput(String type, String url, int timeoutMillSec)
    {
        return addOutputWithAuth(type, url, timeoutMillSec, null, null);
    }

    @Override
    public int addOutputWithAuth(String type, String url, int timeoutMillSec, String user, String password)
    {
        return addOutput(type, url, timeoutMillSec, user, password, 0);
    }

    @Override
    public int addOutputFile(String type, String url, int blockDuration)
    {
        return addOutput(type, url, 0, null, null, blockDuration);
    }

    private int addOutput(String type, String url, int timeoutMillSec, String user, String password, int blockDuration)
    {
        List<String> types = Arrays.asList(IPusher.OUTPUT_TYPE_RTSP, IPusher.OUTPUT_TYPE_RTP,
                IPusher.OUTPUT_TYPE_TCP, IPusher.OUTPUT_TYPE_SRT, IPusher.OUTPUT_TYPE_RTMP, IPusher.OUTPUT_TYPE_MP4);
        if (!types.contains(type) || url == null) {
            Log.e(TAG, "can't support output:" + type + ", url=" + url);
            return E_PI_NOT_SUPPORT;
        }
        Output output = new Output();
        output.type = type;
        output.url = url;
        output.timeoutMillSec = timeoutMillSec;
        output.user = user;
        output.password = password;
        output.blockDuration = blockDuration;
        synchronized (mLock) {
            mOutputs.add(output);
        }
        return 0;
    }

    @Override
    public int open()
    {
        if (mOpen) {
            return E_PI_INVALID_CALL;
        }
        for (Output output : mOutputs) {
            int ret = openOutput(output);
            if (ret < 0) {
                Log.e(TAG, "open output " + output.url + " failed:" + ret);
                closeOutputs();
                return ret;
            }
        }

        mQueue.clear();
        mSendError = 0;
        mNextPath = null;
        mSentBytes.set(0);
        mQueuedBytes.set(0);
        synchronized (mLock) {
            mSender = new Thread(this::sendLoop, "writer sender");
            mSender.start();
            mOpen = true;
        }
        return 0;
    }

    @Override
    public int write(int streamType, int index, byte[] data, int size, long pts, boolean isKeyFrame)
    {
        synchronized (mLock) {
            if (!mOpen) {
                return E_PI_INVALID_CALL;
            }
            if (mSendError < 0) {
                return mSendError;
            }
            int track = findTrack(streamType, index);
            if (track < 0) {
                return E_PI_INVALID_PARAM;
            }
            for (Output output : mOutputs) {
                if (output.server != null && !output.server.hasClient()) {
                    return NO_TCP_CLIENT;
                }
            }
            mQueue.offer(new Packet(track, Arrays.copyOf(data, size), pts, isKeyFrame));
            mQueuedBytes.addAndGet(size);
            return 0;
        }
    }

    @Override
    public long getSendSpeed()
    {
        return mOpen ? mSentBytes.getAndSet(0) : E_PI_INVALID_CALL;
    }

    @Override
    public long getInInQueueSpeed()
    {
        return mOpen ? mQueuedBytes.getAndSet(0) : E_PI_INVALID_CALL;
    }

    @Override
    public int setOutputPath(String path)
    {
        synchronized (mLock) {
            if (!mOpen || path == null) {
                return E_PI_INVALID_CALL;
            }
            for (Output output : mOutputs) {
                if (IPusher.OUTPUT_TYPE_MP4.equals(output.type)) {
                    mNextPath = path;
                    return 0;
                }
            }
        }
        return E_PI_INVALID_CALL;
    }

    @Override
    public void close()
    {
        Thread sender;
        synchronized (mLock) {
            mOpen = false;
            sender = mSender;
            mSender = null;
        }
        if (sender != null) {
            mQueue.offer(STOP);
            try {
                sender.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        closeOutputs();
        synchronized (mLock) {
            mQueue.clear();
            mTracks.clear();
            mOutputs.clear();
        }
    }

    private int findTrack(int streamType, int index)
    {
        for (int i = 0; i < mTracks.size(); i++) {
            Track track = mTracks.get(i);
            if (track.streamType == streamType && track.index == index) {
                return i;
            }
        }
        return -1;
    }

    private void notifyState(int code, String message)
    {
        IWriterStateCallback callback = mCallback;
        if (callback != null) {
            callback.callback(code, message);
        }
    }

    /**
     * Writes every queued packet to every open output until STOP; an mp4 output moves to the
     * path of setOutputPath at the next video key frame.
     */
    private void sendLoop()
    {
        while (true) {
            Packet packet;
            try {
                packet = mQueue.take();
            } catch (InterruptedException e) {
                break;
            }
            if (packet == STOP) {
                break;
            }

            String nextPath = mNextPath;
            if (nextPath != null && packet.isKeyFrame && mTracks.get(packet.track).streamType == STREAM_TYPE_VIDEO) {
                mNextPath = null;
                switchFile(nextPath);
            }

            boolean sent = false;
            for (Output output : mOutputs) {
                if (output.ctx == null) {
                    continue;
                }
                int ret = writePacket(output, packet);
                if (ret < 0) {
                    failOutput(output, ret, "write to " + output.url + " failed");
                } else {
                    sent = true;
                }
            }
            if (sent) {
                mSentBytes.addAndGet(packet.data.length);
            }
        }
    }

    private void failOutput(Output output, int ret, String message)
    {
        Log.e(TAG, message + ":" + ret);
        closeOutput(output, false);
        if (mSendError == 0) {
            mSendError = ret;
        }
        notifyState(ret, message);
    }

    private void switchFile(String path)
    {
        for (Output output : mOutputs) {
            if (!IPusher.OUTPUT_TYPE_MP4.equals(output.type) || output.ctx == null) {
                continue;
            }
            closeOutput(output, true);
            output.url = path;
            int ret = openOutput(output);
            if (ret < 0) {
                failOutput(output, ret, "open " + path + " failed");
            }
        }
    }

    private int writePacket(Output output, Packet packet)
    {
        Track track = mTracks.get(packet.track);
        AVRational timeBase = output.ctx.streams(packet.track).time_base();
        long ts = av_rescale_q(packet.pts, mMicrosecond, timeBase);
        // the muxers need rising timestamps per stream, and video starts at a key frame: other
        // packets are dropped
        long lastDts = output.lastDts[packet.track];
        boolean isVideo = track.streamType == STREAM_TYPE_VIDEO;
        if (ts <= lastDts || (lastDts == Long.MIN_VALUE && isVideo && !packet.isKeyFrame)) {
            return 0;
        }
        output.lastDts[packet.track] = ts;

        AVPacket pkt = av_packet_alloc();
        int ret = av_new_packet(pkt, packet.data.length);
        if (ret >= 0) {
            pkt.data().capacity(packet.data.length).put(packet.data);
            pkt.stream_index(packet.track);
            pkt.pts(ts);
            pkt.dts(ts);
            pkt.duration(av_rescale_q(track.durationUs, mMicrosecond, timeBase));
            if (packet.isKeyFrame) {
                pkt.flags(AV_PKT_FLAG_KEY);
            }
            ret = av_interleaved_write_frame(output.ctx, pkt);
        }
        av_packet_free(pkt);
        return ret;
    }

    /**
     * Opens one output with every track and writes its header; 0 or a negative code.
     */
    private int openOutput(Output output)
    {
        String format;
        String url = output.url;
        boolean isNetwork = true;
        AVDictionary options = new AVDictionary(null);
        String timeoutUs = Long.toString(output.timeoutMillSec * 1000L);

        switch (output.type) {
            case IPusher.OUTPUT_TYPE_RTMP:
                format = "flv";
                url = withAuth(output);
                break;
            case IPusher.OUTPUT_TYPE_RTSP:
                format = "rtsp";
                url = withAuth(output);
                av_dict_set(options, "timeout", timeoutUs, 0);
                break;
            case IPusher.OUTPUT_TYPE_RTP:
                format = "rtp_mpegts";
                break;
            case IPusher.OUTPUT_TYPE_TCP:
                format = "mpegts";
                url = null;
                break;
            case IPusher.OUTPUT_TYPE_SRT:
                format = "mpegts";
                av_dict_set(options, "timeout", timeoutUs, 0);
                av_dict_set(options, "connect_timeout", Integer.toString(output.timeoutMillSec), 0);
                break;
            default:
                isNetwork = false;
                format = "mp4";
                if (output.blockDuration > 0) {
                    // files of about blockDuration seconds, cut at key frames; url is the name pattern
                    format = "segment";
                    av_dict_set(options, "segment_format", "mp4", 0);
                    av_dict_set(options, "segment_time", Integer.toString(output.blockDuration), 0);
                }
                break;
        }
        // rtmp takes a "timeout" option as waiting for a connection, so only rw_timeout is common
        if (isNetwork) {
            av_dict_set(options, "rw_timeout", timeoutUs, 0);
        }

        AVFormatContext ctx = new AVFormatContext(null);
        int ret = avformat_alloc_output_context2(ctx, null, format, url);
        if (ret >= 0) {
            output.ctx = ctx;
            ret = addStreams(output);
        }
        if (ret >= 0) {
            ret = openIo(output, url, options);
        }
        if (ret >= 0) {
            ret = avformat_write_header(ctx, options);
        }
        av_dict_free(options);
        if (ret < 0) {
            closeOutput(output, false);
            return ret;
        }

        output.lastDts = new long[mTracks.size()];
        Arrays.fill(output.lastDts, Long.MIN_VALUE);
        notifyState(OUTPUT_OPENED, "output opened: " + output.url);
        return 0;
    }

    private int addStreams(Output output)
    {
        for (Track track : mTracks) {
            AVStream stream = avformat_new_stream(output.ctx, null);
            if (stream == null) {
                return E_PI_INVALID_PARAM;
            }
            AVCodecParameters par = stream.codecpar();
            par.codec_id(track.codecId);
            par.bit_rate(track.bitrate);
            if (track.streamType == STREAM_TYPE_VIDEO) {
                par.codec_type(AVMEDIA_TYPE_VIDEO);
                par.width(track.width);
                par.height(track.height);
                stream.avg_frame_rate(av_make_q(track.fps, 1));
                stream.time_base(av_make_q(1, 90000));
            } else {
                par.codec_type(AVMEDIA_TYPE_AUDIO);
                par.sample_rate(track.samplerate);
                av_channel_layout_default(par.ch_layout(), track.channels);
                par.frame_size(1024);
                stream.time_base(av_make_q(1, track.samplerate));
            }
            if (track.extradata != null) {
                int size = track.extradata.length;
                BytePointer extradata = new BytePointer(av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE));
                extradata.capacity(size).put(track.extradata);
                par.extradata(extradata);
                par.extradata_size(size);
            }
        }
        return 0;
    }

    private int openIo(Output output, String url, AVDictionary options)
    {
        AVFormatContext ctx = output.ctx;
        if (IPusher.OUTPUT_TYPE_TCP.equals(output.type)) {
            try {
                output.server = new TcpServer(output.url);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "listen on " + output.url + " failed: " + e);
                return E_PI_LISTEN_FAILED;
            }
            final TcpServer server = output.server;
            output.writeCallback = new Write_packet_Pointer_BytePointer_int() {
                @Override
                public int call(Pointer opaque, BytePointer buf, int size) {
                    byte[] bytes = new byte[size];
                    buf.capacity(size).get(bytes);
                    server.send(bytes);
                    return size;
                }
            };
            BytePointer buffer = new BytePointer(av_malloc(IO_BUFFER_SIZE));
            ctx.pb(avio_alloc_context(buffer, IO_BUFFER_SIZE, 1, null, null, output.writeCallback, null));
            ctx.flags(ctx.flags() | AVFMT_FLAG_CUSTOM_IO | AVFMT_FLAG_FLUSH_PACKETS);
            return 0;
        }
        if ((ctx.oformat().flags() & AVFMT_NOFILE) != 0) {
            return 0;
        }
        AVIOContext pb = new AVIOContext(null);
        int ret = avio_open2(pb, url, AVIO_FLAG_WRITE, null, options);
        if (ret >= 0) {
            ctx.pb(pb);
        }
        return ret;
    }

    private void closeOutput(Output output, boolean writeTrailer)
    {
        AVFormatContext ctx = output.ctx;
        if (ctx == null) {
            return;
        }
        output.ctx = null;
        if (writeTrailer) {
            int ret = av_write_trailer(ctx);
            if (ret < 0) {
                Log.e(TAG, "write trailer of " + output.url + " failed:" + ret);
            }
        }
        if (output.server != null) {
            AVIOContext pb = ctx.pb();
            if (pb != null) {
                av_free(pb.buffer());
                avio_context_free(pb);
            }
            output.server.close();
            output.server = null;
            output.writeCallback = null;
        } else if ((ctx.oformat().flags() & AVFMT_NOFILE) == 0 && ctx.pb() != null) {
            avio_closep(ctx.pb());
        }
        avformat_free_context(ctx);
    }

    private void closeOutputs()
    {
        for (Output output : mOutputs) {
            closeOutput(output, true);
        }
    }

    /**
     * scheme://user:password@rest, where the RTSP and RTMP clients take the login from.
     */
    private static String withAuth(Output output)
    {
        int start = output.url.indexOf("://");
        if (output.user == null || output.password == null || start < 0) {
            return output.url;
        }
        start += 3;
        return output.url.substring(0, start) + output.user + ":" + output.password + "@" + output.url.substring(start);
    }

    /**
     * Listens on "[host]:port"; every client that connects gets the bytes sent from then on.
     */
    private static class TcpServer implements Runnable
    {
        private final ServerSocket mSocket = new ServerSocket();
        private final List<Socket> mClients = new CopyOnWriteArrayList<>();

        TcpServer(String url) throws IOException
        {
            int colon = url.lastIndexOf(':');
            String host = url.substring(0, colon);
            int port = Integer.parseInt(url.substring(colon + 1));
            mSocket.setReuseAddress(true);
            mSocket.bind(host.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
            new Thread(this, "tcp output " + url).start();
        }

        @Override
        public void run()
        {
            while (!mSocket.isClosed()) {
                try {
                    Socket client = mSocket.accept();
                    client.setTcpNoDelay(true);
                    mClients.add(client);
                } catch (IOException e) {
                    break;
                }
            }
        }

        boolean hasClient()
        {
            return !mClients.isEmpty();
        }

        void send(byte[] data)
        {
            for (Socket client : mClients) {
                try {
                    client.getOutputStream().write(data);
                } catch (IOException e) {
                    Log.w(TAG, "tcp client dropped: " + e);
                    mClients.remove(client);
                    closeQuietly(client);
                }
            }
        }

        void close()
        {
            closeQuietly(mSocket);
            for (Socket client : mClients) {
                closeQuietly(client);
            }
            mClients.clear();
        }

        private static void closeQuietly(java.io.Closeable closeable)
        {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }
}
