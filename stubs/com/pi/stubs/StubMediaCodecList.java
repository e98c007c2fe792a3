/*
 * Stand-in for the device's codec list (a Robolectric shadow of MediaCodecList): the device has
 * the encoders that StubMediaCodec stands in for, H.264, H.265 and AAC.
 */
package com.pi.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaCodecList.class)
public class StubMediaCodecList
{
    private static final MediaFormat[] FORMATS = {
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080),
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
    };

    @Implementation
    protected static int native_getCodecCount()
    {
        return FORMATS.length;
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index)
    {
        MediaFormat format = FORMATS[index];
        // Every codec reports an empty profile-level list, where a device's encoders list the
        // profiles and levels they support.
        CodecCapabilitiesBuilder capabilities = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        return MediaCodecInfoBuilder.newBuilder()
                .setName("stub.encoder." + format.getString(MediaFormat.KEY_MIME))
                .setIsEncoder(true)
                .setCapabilities(capabilities.build())
                .build();
    }

    @Implementation
    protected static Map<String, Object> native_getGlobalSettings()
    {
        return new HashMap<>();
    }
}
