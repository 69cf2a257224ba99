/*
 * Device-credential message with MsgType 21, which is MT_SET_DEVICE_CREDENTIALS and not
 * MT_CHECK_DEVICE_CREDENTIALS; it starts with the password off and an empty string.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataDeviceCred extends BlufiCustomSPMDataBase {

    public byte UseDevicePassword;

    public String DevicePassword;

    public BlufiCustomSPMDataDeviceCred()
    {
        MsgType = (byte) MessageType.MT_SET_DEVICE_CREDENTIALS.ordinal();

        UseDevicePassword = 0; // FALSE
        DevicePassword = "";
    }
}
