/*
 * Carries the access-point settings for a set-Wi-Fi message, and the constructor tags it with the
 * ordinal of MT_SET_WIFI_AP_SETTINGS as MsgType. Fields marked @Since(1.0) are present in every
 * Gson version.
 */
package com.quatatec.spm;

import com.google.gson.annotations.Since;

public class BlufiCustomSPMDataSetWIFI_APSettings extends BlufiCustomSPMDataBase {

    @Since(1.0)
    public String SSID= "";
    @Since(1.0)
    public byte Manual_SSID= 0;
    @Since(1.0)
    public byte[] BSSID= {0,0,0,0,0,0};
    @Since(1.0)
    public byte BSSID_used= 0;
    @Since(1.0)
    public byte Channel= 0;
    @Since(1.0)
    public String Password= "";

    // added for 1.1
    @Since(1.1)
    public byte AuthMode= -1;

    @Since(1.1)
    public byte EAP_Method = 0;
    @Since(1.1)
    public String EAP_ID = "";
    @Since(1.1)
    public String EAP_UserID = "";
    @Since(1.1)
    public String EAP_Password = "";

    public BlufiCustomSPMDataSetWIFI_APSettings() {
        MsgType = (byte) MessageType.MT_SET_WIFI_AP_SETTINGS.ordinal();
    }
}
