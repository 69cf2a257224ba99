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
    /**
     * AppVersion of the device the template was saved from; 0 in templates saved without it.
     */
    public int AppVersion;
}
