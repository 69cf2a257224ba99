/*
 * LTE connect message: the constructor sets MsgType to 34 (MT_CONNECT_LTE); the caller sets the
 * long Timeout.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataConnectLte extends BlufiCustomSPMDataBase {

    public long Timeout;

    public BlufiCustomSPMDataConnectLte()
    {
        MsgType = (byte) MessageType.MT_CONNECT_LTE.ordinal();
    }
}
