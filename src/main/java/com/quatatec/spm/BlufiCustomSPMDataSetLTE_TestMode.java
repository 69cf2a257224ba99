/*
 * LTE test-mode message: MsgType 42 (MT_SET_LTE_TEST_MODE), with Mode, Channel, PowerCTRL and
 * TimeInterval all starting at 0 for the caller to set.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataSetLTE_TestMode extends BlufiCustomSPMDataBase {

    public int Mode;
    public int Channel;
    public int PowerCTRL;
    public int TimeInterval;

    public BlufiCustomSPMDataSetLTE_TestMode()
    {
        MsgType = (byte) MessageType.MT_SET_LTE_TEST_MODE.ordinal();

        Mode = 0;
        Channel = 0;
        PowerCTRL = 0;
        TimeInterval = 0;
    }
}
