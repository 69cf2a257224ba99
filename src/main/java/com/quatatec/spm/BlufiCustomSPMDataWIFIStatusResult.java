/*
 * Reports the current Wi-Fi connection: SSID, BSSID as text, channel, RSSI and auth mode. It also
 * carries AppVersion and a six-byte MAC, which a Gson set below 1.1 omits.
 */
package com.quatatec.spm;

import com.google.gson.annotations.Since;

public class BlufiCustomSPMDataWIFIStatusResult extends BlufiCustomSPMDataBase {
    @Since(1.0)
    public String SSID= "";
    @Since(1.0)
    public String BSSID= "";
    @Since(1.0)
    public byte Channel= 0;
    @Since(1.0)
    public byte RSSI= 0;
    @Since(1.0)
    public byte AuthMode;

    @Since(1.1)
    public int AppVersion= 0;
    @Since(1.1)
    public byte MAC[]= {0,0,0,0,0,0};
}
