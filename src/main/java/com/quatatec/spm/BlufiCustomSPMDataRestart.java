/*
 * Payload-free restart message; the constructor sets MsgType to 30 (MT_RESTART).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataRestart extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataRestart()
    {
        MsgType = (byte) MessageType.MT_RESTART.ordinal();
    }
}
