/*
 * Single-byte connection status; no constructor sets MsgType, so it stays 0 until assigned.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataPingServerResult extends BlufiCustomSPMDataBase {

    public byte ConnectionStatus;

}
