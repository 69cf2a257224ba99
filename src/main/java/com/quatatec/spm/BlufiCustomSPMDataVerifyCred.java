/*
 * Message tagged MT_CHECK_DEVICE_CREDENTIALS that carries the device password to check, which
 * starts null.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataVerifyCred extends BlufiCustomSPMDataBase {
    public String DevicePassword;

    public BlufiCustomSPMDataVerifyCred() {
        MsgType = (byte) MessageType.MT_CHECK_DEVICE_CREDENTIALS.ordinal();
    }
}
