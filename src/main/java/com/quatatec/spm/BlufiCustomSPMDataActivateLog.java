/*
 * Log-activation message: the constructor sets MsgType to 24 (MT_ACTIVATE_LOG), and the caller
 * fills LogCurrentTime.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataActivateLog extends BlufiCustomSPMDataBase {

    public long LogCurrentTime;

    public BlufiCustomSPMDataActivateLog()
    {
        MsgType = (byte) MessageType.MT_ACTIVATE_LOG.ordinal();
    }
}
