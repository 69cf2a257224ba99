/*
 * Payload-free histogram request; the constructor sets MsgType to 39 (MT_HIST_REQUEST).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataHistRequest extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataHistRequest()
    {
        MsgType = (byte) MessageType.MT_HIST_REQUEST.ordinal();
    }
}
