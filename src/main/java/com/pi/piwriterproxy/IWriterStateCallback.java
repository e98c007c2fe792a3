package com.pi.piwriterproxy;

public interface IWriterStateCallback
{
    /**
     * 4001: an output is open; negative codes: an output failed.
     */
    void callback(int code, String message);
}
