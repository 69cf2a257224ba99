/*
 * Payload-free log-deactivate message; the constructor sets MsgType to 25 (MT_DEACTIVATE_LOG).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataDeactivateLog extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataDeactivateLog()
    {
        MsgType = (byte) MessageType.MT_DEACTIVATE_LOG.ordinal();
    }
}
