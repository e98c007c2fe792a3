package com.pi.pipusher;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Copies the device log (the output of the logcat command) into a file in a folder until stop.
 */
class LogcatFileManager
{
    private static final String TAG = "LogcatFileManager";
    private static LogcatFileManager sInstance = null;

    private Process mProcess = null;

    static synchronized LogcatFileManager getInstance()
    {
        if (sInstance == null) {
            sInstance = new LogcatFileManager();
        }
        return sInstance;
    }

    synchronized void start(String folderPath)
    {
        if (mProcess != null) {
            return;
        }
        File folder = new File(folderPath);
        folder.mkdirs();
        File file = new File(folder, "logcat_" + System.currentTimeMillis() + ".txt");
        try {
            mProcess = new ProcessBuilder("logcat", "-v", "time")
                    .redirectErrorStream(true)
                    .redirectOutput(file)
                    .start();
        } catch (IOException e) {
            Log.e(TAG, "start logcat to " + file + " failed: " + e);
        }
    }

    synchronized void stop()
    {
        if (mProcess != null) {
            mProcess.destroy();
            mProcess = null;
        }
    }
}
