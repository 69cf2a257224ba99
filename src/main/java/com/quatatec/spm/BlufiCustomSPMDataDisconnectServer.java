/*
 * Payload-free server disconnect message; the constructor sets MsgType to 13
 * (MT_DISCONNECT_SERVER).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataDisconnectServer extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataDisconnectServer()
    {
        MsgType = (byte) MessageType.MT_DISCONNECT_SERVER.ordinal();
    }
}
