/*
 * Request with no fields, tagged MT_WIFI_STATUS_REQUEST, where the message type alone asks for the
 * Wi-Fi status.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataWIFIStatusRequest extends BlufiCustomSPMDataBase {
    public BlufiCustomSPMDataWIFIStatusRequest() {
        MsgType = (byte) MessageType.MT_WIFI_STATUS_REQUEST.ordinal();
    }
}
