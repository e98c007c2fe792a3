/*
 * Public pusher contract. Constants name preset encoders, the microphone source and output kinds.
 * The methods register outputs and audio or video tracks, drive a session with start, pause,
 * resume and stop, and query send speed and network quality; they also set SEI data and a pts
 * offset. Most calls return an int status.
 */
package com.pi.pipusher;

import android.os.Bundle;

import com.pi.piencoder.ext.IAudioEncoderExt;

public interface IPusher
{
    // preset encoder id
    String  ENCODER_ID_H264            = "pi_pusher_encoder_id_h264";
    String  ENCODER_ID_H265            = "pi_pusher_encoder_id_h265";
    String  ENCODER_ID_AAC             = "pi_pusher_encoder_id_aac";

    // preset audio source id
    String  AUDIO_SOURCE_ID_MIC        = "pi_pusher_audio_source_id_mic";

    // preset output type
    String  OUTPUT_TYPE_RTSP           = "pi_output_type_rtsp";
    String  OUTPUT_TYPE_RTP            = "pi_output_type_rtp";
    String  OUTPUT_TYPE_TCP            = "pi_output_type_tcp";
    String  OUTPUT_TYPE_SRT            = "pi_output_type_srt";
    String  OUTPUT_TYPE_RTMP           = "pi_output_type_rtmp";
    String  OUTPUT_TYPE_MP4            = "pi_output_type_mp4";
    String PARAMETER_KEY_VIDEO_BITRATE = "video-bitrate";
    int addOutput(
            String outputType, 
            String url, 
            int timeoutMillSec);
    
    /**
     * Takes the same values an OutputInfo holds: type, url, timeout, user and password.
     */
    int addOutputWithAuth(
            String outputType, 
            String url, 
            int timeoutMillSec,
            String user,
            String password);
    
    /**
     * Values correspond to AudioInfo fields; preset ids above include AUDIO_SOURCE_ID_MIC and
     * ENCODER_ID_AAC.
     */
    int addAudioTrackInfo(
    		String sourceID, 
    		String encoderID, 
    		int samplerate, 
    		int channels, 
    		int bitsPerSample,
    		int bitrate);
    
    int addVideoTrackInfo(
    		String encoderID, 
    		int width, 
    		int height, 
    		int fps, 
    		int bitrate);
    
    int setOutputPath(String filePath);
    
    /**
     * Same as the overload above plus an encoder extension, the type AudioInfo keeps as
     * audioSourceExt.
     */
    int addAudioTrackInfo(
    		String sourceID,
    		String encoderID,
    		int samplerate,
    		int channels,
    		int bitsPerSample,
    		int bitrate,
    		IAudioEncoderExt audioSourceExt);

    int setEncodeVideoListerner(IPusherEncodeVideoListerner listerner);

    /**
     * The listener receives state changes and error codes; PusherStateExListerner stores the
     * latest of each.
     */
    int start(
    		IPusherStateListerner listerner);

    int pause();

    int cleanResource();

    /**
     *  重连服务器
     */
    int reconnectServer();

    int resume();

    int stop();

    int addOutputFile(String path, String format, int duration);
    
	void setParameters(Bundle params);
    
    // 获取实时发送流数据速率
    long getCurSendSpeed();

    // 获取达到码率数据
    boolean getJudgeSendSpeed(NetQualityInfo info);

    // 获取当前网络状态
    int  getNetQualityJudge();
    
    boolean setSeiData(byte[] ptrData);
    
    void setOffestPts(long pts);
    
}
