/*
 * Payload-free server ping request; the constructor sets MsgType to 14 (MT_PING_SERVER_REQUEST).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataPingServerRequest extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataPingServerRequest()
    {
        MsgType = (byte) MessageType.MT_PING_SERVER_REQUEST.ordinal();
    }
}
