/*
 * Describes one access point found by a Wi-Fi scan: its SSID, six-byte BSSID, channel, RSSI,
 * security fields and PHY-mode flags. It is a plain list element rather than a message, and Gson
 * below 1.1 omits the auth and cipher fields.
 */
package com.quatatec.spm;

import com.google.gson.annotations.Since;

public class BlufiCustomSPMDataWIFIScanResult {
    @Since(1.0)
    public String SSID;
    @Since(1.0)
    public byte[] BSSID = {0,0,0,0,0,0};
    @Since(1.0)
    public byte Channel;
    @Since(1.0)
    public byte RSSI;
    // Added for 1.1
    @Since(1.1)
    public byte AuthMode;
    @Since(1.1)
    public byte PairwiseCipher;
    @Since(1.1)
    public byte GroupCipher;

    @Since(1.0)
    public byte Phy_11b;
    @Since(1.0)
    public byte Phy_11g;
    @Since(1.0)
    public byte Phy_11n;
    @Since(1.0)
    public byte Phy_lr;
}
