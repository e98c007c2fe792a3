/*
 * Holds two send-speed values; it is the argument of IPusher.getJudgeSendSpeed.
 */
package com.pi.pipusher;

public class NetQualityInfo {

    //当前发送速度
    public long curSendSpeed;

    //必要发送速度
    public long mustSendSpeed;
}
