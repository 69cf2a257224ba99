/*
 * Payload-free default-settings message; the constructor sets MsgType to 23
 * (MT_SET_DEFAULT_SETTINGS).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataSetDefaultSettings extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataSetDefaultSettings()
    {
        MsgType = (byte) MessageType.MT_SET_DEFAULT_SETTINGS.ordinal();
    }
}
