/*
 * Message tagged MT_UPDATE_LTE_FIRMWARE that carries an LTE firmware image and its size as two
 * fields.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataUpdateLteFirmware extends BlufiCustomSPMDataBase {
    public int LteFirmwareSize;
    public byte[] LteFirmware;

    public BlufiCustomSPMDataUpdateLteFirmware() {
        MsgType = (byte) MessageType.MT_UPDATE_LTE_FIRMWARE.ordinal();
    }
}
