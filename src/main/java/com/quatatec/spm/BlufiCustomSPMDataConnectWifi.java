/*
 * Payload-free Wi-Fi connect message; the constructor sets MsgType to 10 (MT_CONNECT_WIFI).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataConnectWifi extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataConnectWifi()
    {
        MsgType = (byte) MessageType.MT_CONNECT_WIFI.ordinal();
    }
}
