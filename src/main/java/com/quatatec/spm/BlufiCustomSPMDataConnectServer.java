/*
 * Payload-free server connect message; the constructor sets MsgType to 12 (MT_CONNECT_SERVER).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataConnectServer extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataConnectServer()
    {
        MsgType = (byte) MessageType.MT_CONNECT_SERVER.ordinal();
    }
}
