/*
 * Six integer signal readings; no constructor sets MsgType, so it stays 0 until assigned.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataLTERssiResult extends BlufiCustomSPMDataBase {

	public int RSSI;
	public int RXLEV;
	public int RSRP;
	public int RSRQ;
	public int RSCP;
    public int ENC0;

}
