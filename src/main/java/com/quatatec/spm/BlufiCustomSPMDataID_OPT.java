/*
 * Name and comment message, MsgType 41 (MT_DEVICE_IDENTITY); both strings start null.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataID_OPT extends BlufiCustomSPMDataBase {

    public String DeviceName;
    public String DeviceComment;

    public BlufiCustomSPMDataID_OPT()
    {
        MsgType = (byte) MessageType.MT_DEVICE_IDENTITY.ordinal();
    }
}
