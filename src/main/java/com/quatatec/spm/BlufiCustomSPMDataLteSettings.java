/*
 * LTE settings message: MsgType 33 (MT_LTE_SETTINGS); strings start empty instead of null and
 * lte_use_ppp starts at 1, the same defaults BlufiCustomSPMDataConfigurationResult uses.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataLteSettings extends BlufiCustomSPMDataBase {

    public String lte_apn;
    public String lte_ppp_username;
    public String lte_ppp_password;
    public int lte_use_ppp;

    public BlufiCustomSPMDataLteSettings()
    {
        MsgType = (byte) MessageType.MT_LTE_SETTINGS.ordinal();

        lte_apn = "";
        lte_ppp_username = "";
        lte_ppp_password = "";
        lte_use_ppp = 1;
    }
}
