/*
 * Per-output settings matching the addOutputWithAuth parameters, plus a block duration.
 */
package com.pi.pipusher;

class OutputInfo
{
    String outputType;
    String url             = null;
    String user            = null;
    String password        = null;
    int    timeoutMillSec;
    int    blockDuration;
}
