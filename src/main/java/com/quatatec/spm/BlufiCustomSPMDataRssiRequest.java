/*
 * Payload-free Wi-Fi signal request; the constructor sets MsgType to 17 (MT_WIFI_RSSI_REQUEST).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataRssiRequest extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataRssiRequest()
    {
        MsgType = (byte) MessageType.MT_WIFI_RSSI_REQUEST.ordinal();
    }
}
