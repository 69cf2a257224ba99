/*
 * Collects Wi-Fi, server, IP, enterprise-authentication, LTE and naming settings in one object.
 * Fields carry Gson @Since tags, so a Gson built with setVersion writes and reads only fields
 * tagged at or below that version, while a Gson without setVersion ignores the tags. The
 * constructor does not assign MsgType, leaving the base default.
 */
package com.quatatec.spm;

import com.google.gson.annotations.Since;

public class BlufiCustomSPMDataConfigurationResult extends BlufiCustomSPMDataBase {

    @Since(1.0)
    public String SSID;

    @Since(1.0)
    public byte[]  BSSID;

    @Since(1.0)
    public String Password;

    @Since(1.0)
    public String Address;

    @Since(1.0)
    public byte UseCloud;

    @Since(1.0)
    public int Port;

    @Since(1.0)
    public byte SSL;

    @Since(1.0)
    public byte HttpWrapping;

    @Since(1.0)
    public byte UseDHCP;

    @Since(1.0)
    public byte[] IPAddress;

    @Since(1.0)
    public byte[] Gateway;

    @Since(1.0)
    public byte[] Netmask;

    @Since(1.0)
    public byte[] DNS1;

    @Since(1.0)
    public byte[] DNS2;

    @Since(1.0)
    public String CES_UserName;

    @Since(1.0)
    public String CES_Password;

    @Since(1.0)
    public String DevicePassword;

    @Since(1.0)
    public byte UseDevicePassword;

    @Since(1.1)
    public int AppVersion;

    @Since(1.0)
    public byte Activated;

    @Since(1.0)
    public byte ObtainDNSAuto;

    @Since(1.1)
    public byte AuthMode;

    @Since(1.1)
    public byte EAP_Method;

    @Since(1.1)
    public String EAP_ID;

    @Since(1.1)
    public String EAP_UserID;

    @Since(1.1)
    public String EAP_Password;

    @Since(1.1)
    public byte[] MAC;

    /**
     * With setVersion(1.1), this field, the LTE fields and DeviceName are skipped, since they are
     * tagged 1.2 or 1.3.
     */
    @Since(1.2)
    public int NetworkType;

    @Since(1.2)
    public String lte_apn;
    @Since(1.2)
    public String lte_ppp_username;
    @Since(1.2)
    public String lte_ppp_password;
    @Since(1.2)
    public byte lte_use_ppp;

    @Since(1.0)
    public byte Manual_SSID;

    @Since(1.0)
    public byte Channel;

    @Since(1.0)
    public byte BSSID_used;


    /** for use in 1.3 & later.
     *
     * Variables used to store the device name and device comment.
     */

    /** The SPM Device Name. */
    @Since(1.3)
    public String DeviceName = "";

    /** An SPM Device Comment may be added here. */
    public String DeviceComment = "";


    /**
     * Gives every string a non-null empty value and every array a fixed length: 6 bytes for BSSID
     * and MAC, 4 for IPAddress, Gateway, Netmask, DNS1 and DNS2. Numeric fields not assigned here,
     * such as Port, UseCloud and Activated, stay 0.
     */
    public BlufiCustomSPMDataConfigurationResult()
    {
        SSID = "";
        BSSID = new byte[] {0,0,0,0,0,0};
        Password = "";
        Address = "";
        DevicePassword = "";
        ObtainDNSAuto = 0; // FALSE

        IPAddress = new byte[] {0,0,0,0};
        Gateway = new byte[] {0,0,0,0};
        Netmask = new byte[]{0,0,0,0};
        DNS1 = new byte[]{0,0,0,0};
        DNS2 = new byte[]{0,0,0,0};
        CES_UserName = "";
        CES_Password = "";

        AuthMode = 100;
        EAP_Method = 1;
        EAP_ID = "";
        EAP_UserID = "";
        EAP_Password = "";
        MAC = new byte[] {0,0,0,0,0,0};

        NetworkType = 0;
        lte_apn = "";
        lte_ppp_username = "";
        lte_ppp_password = "";
        lte_use_ppp = 1;

        Channel = 0;
        BSSID_used = 0;
        DeviceName = "";
    }
}
