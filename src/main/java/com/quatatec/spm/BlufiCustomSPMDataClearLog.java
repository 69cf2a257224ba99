/*
 * Payload-free log-clear message; the constructor sets MsgType to 26 (MT_CLEAR_LOG).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataClearLog extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataClearLog()
    {
        MsgType = (byte) MessageType.MT_CLEAR_LOG.ordinal();
    }
}
