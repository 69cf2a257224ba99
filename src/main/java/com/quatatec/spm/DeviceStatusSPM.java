/*
 * Serializable snapshot of battery, RSSI and connection state plus a password-protection flag, all
 * zero or false by default.
 */
package com.quatatec.spm;

import java.io.Serializable;

public class DeviceStatusSPM implements Serializable {
    public byte batt = 0;
    public byte rssi = 0;
    public byte connection_stat = 0;
    public Boolean password_protected= false;
}
