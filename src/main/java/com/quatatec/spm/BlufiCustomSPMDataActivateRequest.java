/*
 * Activation request with no payload; the constructor sets MsgType to 19 (MT_ACTIVATE_REQUEST).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataActivateRequest extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataActivateRequest()
    {
        MsgType = (byte) MessageType.MT_ACTIVATE_REQUEST.ordinal();
    }
}
