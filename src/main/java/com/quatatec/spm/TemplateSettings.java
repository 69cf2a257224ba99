package com.quatatec.spm;

public class TemplateSettings {
    /**
     * Every field is null until assigned.
     */
    public String Name;
    public String DeviceIdentity;
    public String DeviceCredentials;
    public String NetworkSettings;
    public String ServerSettings;
    public String WifiIPSettings;
    public String WifiSettings;
    public String LTESettings;
}
