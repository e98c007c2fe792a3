/*
 * Per-track video encoder settings; addVideoTrackInfo takes the same values except extradata.
 */
package com.pi.pipusher;

class VideoInfo {
	int bitrate;
	String encoderID;
	int width;
	int height;
	int fps;
	byte[] extradata;

}
