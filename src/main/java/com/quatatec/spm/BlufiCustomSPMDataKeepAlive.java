/*
 * Keep-alive message: MsgType 38 (MT_KEEP_ALIVE), with a long Timeout that the caller sets.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataKeepAlive extends BlufiCustomSPMDataBase {

    public long Timeout;

    public BlufiCustomSPMDataKeepAlive()
    {
        MsgType = (byte) MessageType.MT_KEEP_ALIVE.ordinal();
    }
}
