/*
 * Message tagged MT_WIFI_SCAN_RESULT_LIST that wraps the scan results as a list of access-point
 * entries. The list starts empty rather than null.
 */
package com.quatatec.spm;

import java.util.ArrayList;
import java.util.List;

public class BlufiCustomSPMDataWIFIScanResultList extends BlufiCustomSPMDataBase {
    public List<BlufiCustomSPMDataWIFIScanResult> AP_List= new ArrayList<>();

    public BlufiCustomSPMDataWIFIScanResultList()
    {
        MsgType = (byte) MessageType.MT_WIFI_SCAN_RESULT_LIST.ordinal();
    }
}
