/*
 * Checks the pusher's behaviour through PushApp, mostly by pushing into an MP4 in a temporary
 * folder and reading the file back with Media. pushMp4 is the common path: declare the file
 * output, start, run a callback halfway, stop and read the file. Each test puts its action, such
 * as pause, setOutputPath, cleanResource or a new bitrate, in that callback and then inspects
 * packet counts, pts, key flags and raw bytes. Other tests cover refused declarations, send-rate
 * sampling, the error codes the listener gets and PusherStateExListerner.
 */
package com.pi.pipusher;

import static com.pi.pipusher.PushApp.sleep;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pi.pipusher.PushApp.Media;
import com.pi.pipusher.PushApp.Packet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The pusher driven as an app drives it, mostly into MP4 files read back by FFmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class PusherTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String name)
    {
        // Paths land in the rule's folder, which each test gets fresh.
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Pushes an app with the default tracks into an MP4 for millis, calling during halfway.
     */
    private Media pushMp4(PushApp app, long millis, Runnable during) throws Exception
    {
        String path = file("push.mp4");
        // Always push.mp4, so a second call on the same test overwrites the first file.
        assertEquals(0, app.pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, path, 0));
        app.start();
        // Splitting millis around during keeps the pusher streaming on both sides of the callback.
        sleep(millis / 2);
        during.run();
        sleep(millis / 2);
        app.stop();
        // The file is read only after stop has waited for 3001.
        return new Media().read(path);
    }

    @Test
    public void declaringRefusesBadTracksAndOutputsAndAnyChangeOnceStarted() throws Exception
    {
        PushApp app = new PushApp().tracks();
        IPusher pusher = app.pusher;
        // An empty or null encoder id, url or path gets -2008.
        assertEquals(-2008, pusher.addAudioTrackInfo(IPusher.AUDIO_SOURCE_ID_MIC, "", 44100, 2, 16, 64000));
        assertEquals(-2008, pusher.addVideoTrackInfo(null, 320, 240, 25, 400000));
        // A well-formed but unsupported encoder id gets -12002 instead.
        assertEquals(-12002, pusher.addVideoTrackInfo("pi_pusher_encoder_id_vp8", 320, 240, 25, 400000));
        assertEquals(-2008, pusher.addOutput(IPusher.OUTPUT_TYPE_RTMP, "", 1000));
        assertEquals(-2008, pusher.addOutputWithAuth(IPusher.OUTPUT_TYPE_RTSP, null, 1000, "user", "password"));
        assertEquals(-2008, pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, "", 0));
        // an empty tcp url is ":6666"
        assertEquals(0, pusher.addOutput(IPusher.OUTPUT_TYPE_TCP, "", 1000));
        app.start();
        // The first byte a TCP client reads is 0x47, the MPEG-TS sync byte.
        try (Socket client = new Socket("127.0.0.1", 6666)) {
            assertEquals(0x47, client.getInputStream().read());
        }
        // Once started, every declaration, the listener and a second start return -10003.
        assertEquals(-10003, pusher.addAudioTrackInfo(IPusher.AUDIO_SOURCE_ID_MIC, IPusher.ENCODER_ID_AAC, 44100, 2, 16, 64000));
        assertEquals(-10003, pusher.addVideoTrackInfo(IPusher.ENCODER_ID_H264, 320, 240, 25, 400000));
        assertEquals(-10003, pusher.addOutput(IPusher.OUTPUT_TYPE_TCP, ":6667", 1000));
        assertEquals(-10003, pusher.addOutputWithAuth(IPusher.OUTPUT_TYPE_RTSP, "rtsp://127.0.0.1/a", 1000, "u", "p"));
        assertEquals(-10003, pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, file("late.mp4"), 0));
        assertEquals(-10003, pusher.setEncodeVideoListerner(app));
        assertEquals(-10003, pusher.start(app));
        app.stop();
    }

    @Test
    public void startPushesMicAndDrawnFramesIntoMp4OnOneTimeline() throws Exception
    {
        PushApp app = new PushApp().tracks();
        Media media = pushMp4(app, 3000, () -> { });
        // containsAll ignores order and repeats; it only checks that each code was reported.
        assertTrue(app.codes.containsAll(Arrays.asList(0, 4003, 4001, 4002, 3001)));
        // The first surface handed over carries the id "video 0".
        assertEquals("video 0", app.surfaceIds.get(0));

        List<Packet> video = media.of(AVMEDIA_TYPE_VIDEO);
        List<Packet> audio = media.of(AVMEDIA_TYPE_AUDIO);
        // 3 s at 25 fps is about 75 frames and about 129 AAC frames of 1024 samples, so 55 and 100
        // allow for startup.
        assertTrue(video.size() > 55 && audio.size() > 100);
        assertTrue(video.get(0).isKey);
        assertTrue(Math.abs(video.get(0).pts - audio.get(0).pts) < 500000);
        // the encoders' extradata: the SPS (baseline) in the avcC, the AudioSpecificConfig as is
        assertEquals(0x42, media.extradata.get(0)[1]);
        // 0x12 0x10 reads as object type 2 (AAC LC), rate index 4 (44100 Hz) and 2 channels,
        // matching tracks().
        assertArrayEquals(new byte[] {0x12, 0x10}, media.extradata.get(1));
    }

    @Test
    public void h265IsPushed() throws Exception
    {
        Media media = pushMp4(new PushApp().tracks(IPusher.ENCODER_ID_H265, 400000), 2000, () -> { });
        assertTrue(media.of(AVMEDIA_TYPE_VIDEO).get(0).isKey);
        // For H.265 only the extradata length is checked.
        assertTrue(media.extradata.get(0).length > 20);
    }

    @Test
    public void setOutputPathLeavesTwoCompleteFilesAndBlockDurationCutsFiles() throws Exception
    {
        PushApp app = new PushApp().tracks();
        String next = file("next.mp4");
        // setOutputPath halfway switches writing to next.mp4; both files must start on a key frame
        // and hold audio.
        Media first = pushMp4(app, 3000, () -> assertEquals(0, app.pusher.setOutputPath(next)));
        Media second = new Media().read(next);
        for (Media media : Arrays.asList(first, second)) {
            assertTrue(media.of(AVMEDIA_TYPE_VIDEO).get(0).isKey);
            assertTrue(media.of(AVMEDIA_TYPE_AUDIO).size() > 20);
        }
        // After stop, setting the same path again returns -5001.
        assertEquals(-5001, app.pusher.setOutputPath(next));

        PushApp blocks = new PushApp().tracks();
        // block%03d numbers the files; with 1 as the last argument and 3.5 s of pushing, block002
        // must exist and block001 must start on a key frame.
        assertEquals(0, blocks.pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, file("block%03d.mp4"), 1));
        blocks.start();
        sleep(3500);
        blocks.stop();
        assertTrue(new File(file("block002.mp4")).exists());
        assertTrue(new Media().read(file("block001.mp4")).of(AVMEDIA_TYPE_VIDEO).get(0).isKey);
    }

    @Test
    public void pauseSendsSilenceAndTheLastKeyFrameOnceASecond() throws Exception
    {
        PushApp app = new PushApp().tracks();
        Media media = pushMp4(app, 3000, () -> {
            app.pusher.pause();
            sleep(3000);
            app.pusher.resume();
        });
        int repeats = 0;
        Packet last = null;
        Packet lastKey = null;
        for (Packet packet : media.of(AVMEDIA_TYPE_VIDEO)) {
            // A repeat is a frame more than 0.9 s after the previous one whose bytes equal the
            // last key frame; the 3 s pause can give about three.
            if (lastKey != null && packet.pts - last.pts > 900000 && Arrays.equals(packet.data, lastKey.data)) {
                repeats++;
            }
            last = packet;
            lastKey = packet.isKey ? packet : lastKey;
        }
        assertTrue(repeats >= 2);
        int same = 0;
        int longest = 0;
        List<Packet> audio = media.of(AVMEDIA_TYPE_AUDIO);
        for (int i = 1; i < audio.size(); i++) {
            // same counts consecutive equal audio packets, resetting on any change; at about 43
            // frames a second, more than 80 needs nearly 2 s of identical frames.
            same = Arrays.equals(audio.get(i).data, audio.get(i - 1).data) ? same + 1 : 0;
            longest = Math.max(longest, same);
        }
        assertTrue(longest > 80);
        // frames flow again after resume
        assertTrue(last.pts - audio.get(0).pts > 5000000);

        // paused before any frame is drawn: there is no key frame to repeat
        PushApp early = new PushApp().tracks();
        assertEquals(0, early.pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, file("early.mp4"), 0));
        // begin and await instead of start, so no drawer runs and no frame is drawn.
        early.begin();
        early.await(4002, 10000);
        early.pusher.pause();
        sleep(2500);
        early.stop();
        assertTrue(new Media().read(file("early.mp4")).of(AVMEDIA_TYPE_VIDEO).isEmpty());
    }

    @Test
    public void cleanResourceThenResumeRebuildsEncodersWithANewSurface() throws Exception
    {
        PushApp app = new PushApp().tracks();
        Media media = pushMp4(app, 3000, () -> {
            // cleanResource, then resume 1.5 s later, while the MP4 output keeps running.
            app.pusher.cleanResource();
            sleep(1500);
            app.pusher.resume();
        });
        // Resume handed over a new surface, and the drawer moved to it.
        assertNotSame(app.surfaces.get(0), app.surfaces.get(app.surfaces.size() - 1));
        List<Packet> video = media.of(AVMEDIA_TYPE_VIDEO);
        int after = 0;
        for (int i = 1; i < video.size(); i++) {
            // after counts frames since the last gap over 1 s; more than 25 means at least a
            // second of 25 fps video followed the break.
            after = video.get(i).pts - video.get(i - 1).pts > 1000000 ? 0 : after + 1;
        }
        assertTrue(after > 25);
    }

    @Test
    public void sendRatesAreSampledEverySecondAndJudgedOver20Seconds() throws Exception
    {
        PushApp app = new PushApp().tracks();
        assertEquals(0, app.pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, file("rate.mp4"), 0));
        app.start();
        sleep(2500);
        // After 2.5 s the current speed must exceed 300000; the declared rates sum to 464000.
        assertTrue(app.pusher.getCurSendSpeed() > 300000);
        NetQualityInfo info = new NetQualityInfo();
        // 2.5 s + 19.5 s = 22 s, past the 20 s the test name gives for judging.
        sleep(19500);
        assertTrue(app.pusher.getJudgeSendSpeed(info));
        app.stop();
        assertTrue(info.curSendSpeed > 300000 && info.mustSendSpeed > 300000);
        // The judge must report 0 for this local file output.
        assertEquals(0, app.pusher.getNetQualityJudge());
    }

    @Test
    public void seiDataGoesInFrontOfEveryKeyFrame() throws Exception
    {
        PushApp app = new PushApp().tracks();
        assertTrue(app.pusher.setSeiData("pi sei".getBytes(StandardCharsets.US_ASCII)));
        int keys = 0;
        for (Packet packet : pushMp4(app, 2500, () -> { }).of(AVMEDIA_TYPE_VIDEO)) {
            // length-prefixed NAL units in the MP4: SEI (6) of user data (5) first on key frames
            assertEquals(packet.isKey, packet.data[4] == 6 && packet.data[5] == 5);
            if (packet.isKey) {
                // The text "pi sei" appears somewhere in each key frame's bytes.
                assertTrue(new String(packet.data, StandardCharsets.US_ASCII).contains("pi sei"));
                keys++;
            }
        }
        // 2.5 s of video must hold at least two key frames.
        assertTrue(keys >= 2);
    }

    @Test
    public void seiDataSetWhileStreamingDeclaresTheSizeItHolds() throws Exception
    {
        PushApp app = new PushApp().tracks(IPusher.ENCODER_ID_H265, 400000);
        List<Packet> video = pushMp4(app, 4000, () -> {
            assertTrue(app.pusher.setSeiData("pi sei".getBytes(StandardCharsets.US_ASCII)));
            sleep(1200);
            // 300 bytes push the payload size past 255, so this SEI needs a two-byte size.
            assertTrue(app.pusher.setSeiData("a".repeat(300).getBytes(StandardCharsets.US_ASCII)));
        }).of(AVMEDIA_TYPE_VIDEO);
        // H.265 prefix SEI (39) of user data (5): payload size (uuid and data), then the trailing bits
        boolean small = false;
        boolean large = false;
        for (Packet packet : video) {
            // 0x4e is the first NAL header byte for type 39 (39 << 1); byte 6, after the two-byte
            // header at 4 and 5, is the payload type.
            if (packet.isKey && packet.data[4] == 0x4e && packet.data[6] == 5) {
                // 22 = 16 uuid bytes + 6 of "pi sei"; one size byte, so the payload starts at 8
                // and the trailing 0x80 sits at 8 + 22.
                small |= packet.data[7] == 22 && packet.data[8 + 22] == (byte) 0x80;
                // 316 = 16 + 300, written as 0xFF (255) then 61; the payload starts at 9, so the
                // trailing byte is at 9 + 316.
                large |= packet.data[7] == -1 && packet.data[8] == 61 && packet.data[9 + 316] == (byte) 0x80;
            }
        }
        assertTrue(small && large);
    }

    @Test
    public void ptsOffsetShiftsVideo() throws Exception
    {
        PushApp app = new PushApp().tracks();
        // 3000 must put video 2.5 to 3.5 s after audio, so the value acts here as milliseconds.
        app.pusher.setOffestPts(3000);
        Media media = pushMp4(app, 2000, () -> { });
        long shift = media.of(AVMEDIA_TYPE_VIDEO).get(0).pts - media.of(AVMEDIA_TYPE_AUDIO).get(0).pts;
        assertTrue(shift > 2500000 && shift < 3500000);
    }

    @Test
    public void bitrateChangeSizesLaterFrames() throws Exception
    {
        PushApp app = new PushApp().tracks();
        Bundle params = new Bundle();
        params.putInt(IPusher.PARAMETER_KEY_VIDEO_BITRATE, 800000);
        // The new bitrate is applied halfway through the 3 s push.
        List<Packet> video = pushMp4(app, 3000, () -> app.pusher.setParameters(params)).of(AVMEDIA_TYPE_VIDEO);
        // 400000 and 800000 bit/s at 25 fps
        assertEquals(2000, video.get(0).data.length, 10);
        assertEquals(4000, video.get(video.size() - 1).data.length, 10);
    }

    @Test
    public void stopLeavesThePusherReadyForASecondStart() throws Exception
    {
        PushApp app = new PushApp().tracks();
        pushMp4(app, 1000, () -> { });
        // Tracks are declared again on the same pusher before the second run, which overwrites
        // push.mp4.
        Media second = pushMp4(app.tracks(), 2000, () -> { });
        assertTrue(second.of(AVMEDIA_TYPE_VIDEO).size() > 25);
        // The second run's audio and video must again start within 0.5 s of each other.
        assertTrue(Math.abs(second.of(AVMEDIA_TYPE_VIDEO).get(0).pts - second.of(AVMEDIA_TYPE_AUDIO).get(0).pts) < 500000);
    }

    @Test
    public void errorsReachTheListener() throws Exception
    {
        // a sample rate the mic can't record
        PushApp mic = new PushApp();
        mic.pusher.addAudioTrackInfo(IPusher.AUDIO_SOURCE_ID_MIC, IPusher.ENCODER_ID_AAC, 1000, 2, 16, 64000);
        mic.pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, file("mic.mp4"), 0);
        mic.begin();
        // -10005 must arrive within 5 s of begin.
        mic.await(-10005, 5000);
        mic.stop();

        // a video track without a video listener
        PushApp noListener = new PushApp();
        noListener.pusher.addVideoTrackInfo(IPusher.ENCODER_ID_H264, 320, 240, 25, 400000);
        noListener.pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, file("none.mp4"), 0);
        noListener.begin();
        // A video track with no setEncodeVideoListerner must bring -10012.
        noListener.await(-10012, 5000);
        noListener.stop();

        // a server that is not there
        PushApp noServer = new PushApp().tracks();
        noServer.pusher.addOutput(IPusher.OUTPUT_TYPE_RTMP, "rtmp://127.0.0.1:" + PushApp.freePort() + "/live/a", 2000);
        noServer.begin();
        sleep(3000);
        // Within 3 s some negative code must arrive, and 4002 must not.
        assertTrue(noServer.codes.stream().anyMatch(code -> code < 0));
        assertTrue(!noServer.codes.contains(4002));
        noServer.stop();
    }

    @Test
    public void exListenerKeepsTheLastStateAndErrorUntilCleared() throws Exception
    {
        // A bare pusher with the library's PusherStateExListerner instead of PushApp.
        IPusher pusher = PusherFactory.createPusher();
        pusher.addAudioTrackInfo(IPusher.AUDIO_SOURCE_ID_MIC, IPusher.ENCODER_ID_AAC, 1000, 2, 16, 64000);
        pusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, file("ex.mp4"), 0);
        PusherStateExListerner listener = new PusherStateExListerner();
        pusher.start(listener);
        // Polls up to 5 s (100 × 50 ms) for a nonzero error code.
        for (int i = 0; i < 100 && listener.getErrCode() == 0; i++) {
            sleep(50);
        }
        // The error leaves the state at RUNNING.
        assertEquals(IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING, listener.getState());
        pusher.stop();
        // Up to 5 s for the state to become READY after stop.
        for (int i = 0; i < 100 && listener.getState() != IPusherStateListerner.PusherState.PUSHER_STATE_READY; i++) {
            sleep(50);
        }
        // 3001 left the error in place
        assertEquals(IPusherStateListerner.PusherState.PUSHER_STATE_READY, listener.getState());
        assertEquals(-10005, listener.getErrCode());
        // setErrCode(0) clears the kept error.
        listener.setErrCode(0);
        assertEquals(0, listener.getErrCode());
    }
}
