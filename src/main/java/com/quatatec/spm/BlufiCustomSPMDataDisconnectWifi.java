/*
 * Payload-free Wi-Fi disconnect message; the constructor sets MsgType to 11 (MT_DISCONNECT_WIFI).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataDisconnectWifi extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataDisconnectWifi()
    {
        MsgType = (byte) MessageType.MT_DISCONNECT_WIFI.ordinal();
    }
}
