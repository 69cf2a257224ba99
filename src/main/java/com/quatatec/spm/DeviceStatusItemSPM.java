/*
 * One device status entry that pairs a byte type code with a byte value and a string value. The
 * nested StatusTypes enum names five status kinds.
 */
package com.quatatec.spm;

public class DeviceStatusItemSPM {
    public enum StatusTypes {
        STATUS_TYPE_RSSI,
        STATUS_TYPE_BATTERY,
        STATUS_TYPE_CONNECTION,
        STATUS_TYPE_INFO,
        STATUS_TYPE_HIST
    }

    public byte StatusType;
    public byte StatusValue;
    public String StatusStringValue;
}
