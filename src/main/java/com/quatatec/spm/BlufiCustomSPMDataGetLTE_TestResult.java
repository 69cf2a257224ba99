package com.quatatec.spm;

public class BlufiCustomSPMDataGetLTE_TestResult extends BlufiCustomSPMDataBase {

    /** Declaration of LteTestResult as a bitmap check box */
    public int LteTestResult = 0;

    /**
     * Sets MsgType to 43. LteTestResult starts with no bits set.
     */
    public BlufiCustomSPMDataGetLTE_TestResult()
    {
        MsgType = (byte) MessageType.MT_GET_LTE_TEST_RESULTS.ordinal();
    }
}
