/*
 * Callback receiving each video encoder's input surface under an id such as "video 0".
 */
package com.pi.pipusher;

import android.view.Surface;

public interface IPusherEncodeVideoListerner {
	// update video surface
	int updateSurface(String id, Surface surface);
}
