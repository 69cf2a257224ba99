/*
 * Network type message: MsgType 35 (MT_NETWORK_TYPE), with NetworkType held as a long that starts
 * at 0.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataNetworkType extends BlufiCustomSPMDataBase {

    public long NetworkType;

    public BlufiCustomSPMDataNetworkType()
    {
        MsgType = (byte) MessageType.MT_NETWORK_TYPE.ordinal();
        NetworkType = 0;
    }
}
