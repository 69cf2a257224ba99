/*
 * OTA update message: MsgType 29 (MT_OTA_UPDATE), carrying a total size and a part size that the
 * caller sets.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataOTAUpdate extends BlufiCustomSPMDataBase {

    public int OtaTotSize;
    public int OtaPartSize;

    public BlufiCustomSPMDataOTAUpdate()
    {
        MsgType = (byte) MessageType.MT_OTA_UPDATE.ordinal();
    }
}
