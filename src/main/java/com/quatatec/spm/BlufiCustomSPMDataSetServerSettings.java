/*
 * Server settings message whose MsgType is 0, because MT_SET_SERVER_SETTINGS is the first enum
 * constant, so it equals the byte default. Defaults are empty strings, port 7890, SSL 0,
 * HttpWrapping 1 and UseCloud 0.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataSetServerSettings extends BlufiCustomSPMDataBase {

    public byte UseCloud;
    public String Address;
    public int Port;
    public String CES_UserName;
    public String CES_Password;
    public byte SSL;
    public byte HttpWrapping;

    public BlufiCustomSPMDataSetServerSettings()
    {
        MsgType = (byte) MessageType.MT_SET_SERVER_SETTINGS.ordinal();

        UseCloud = 0;
        Address = "";
        Port = 7890;
        CES_UserName = "";
        CES_Password = "";
        SSL = 0; // NO
        HttpWrapping = 1;
    }
}
