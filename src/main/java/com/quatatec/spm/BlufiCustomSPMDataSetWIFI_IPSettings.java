/*
 * Holds the IPv4 settings for a message tagged MT_SET_WIFI_IP_SETTINGS, with each address stored
 * as four bytes.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataSetWIFI_IPSettings extends BlufiCustomSPMDataBase {
    public byte UseDHCP= 1;
    /**
     * Java bytes are signed, so an octet above 127 is stored as a negative value. For example, 192
     * becomes -64.
     */
    public byte[] IPAddress= {0,0,0,0};
    public byte[] Gateway= {0,0,0,0};
    public byte[] Netmask= {0,0,0,0};
    public byte ObtainDNSAuto= 1;
    public byte[] DNS1= {0,0,0,0};
    public byte[] DNS2= {0,0,0,0};

    public BlufiCustomSPMDataSetWIFI_IPSettings() {
        MsgType = (byte) MessageType.MT_SET_WIFI_IP_SETTINGS.ordinal();
    }
}
