/*
 * Wi-Fi scan request tagged MT_WIFI_SCAN_REQUEST that carries a country code, which starts null.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataWIFIScanRequest extends BlufiCustomSPMDataBase {

    public String CountryCode;

    public BlufiCustomSPMDataWIFIScanRequest() {
        MsgType = (byte) MessageType.MT_WIFI_SCAN_REQUEST.ordinal();
    }
}
