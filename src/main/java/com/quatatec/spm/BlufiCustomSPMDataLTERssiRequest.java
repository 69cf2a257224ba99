/*
 * Payload-free LTE signal request; the constructor sets MsgType to 36 (MT_LTE_RSSI_REQUEST).
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataLTERssiRequest extends BlufiCustomSPMDataBase {

    public BlufiCustomSPMDataLTERssiRequest()
    {
        MsgType = (byte) MessageType.MT_LTE_RSSI_REQUEST.ordinal();
    }
}
