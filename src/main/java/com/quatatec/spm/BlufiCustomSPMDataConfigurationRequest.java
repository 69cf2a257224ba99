/*
 * Configuration request with MsgType 8 (MT_CONFIGURATION_REQEST) and AppVersion 5; a Gson whose
 * setVersion is below 1.1 omits AppVersion.
 */
package com.quatatec.spm;

import com.google.gson.annotations.Since;

public class BlufiCustomSPMDataConfigurationRequest extends BlufiCustomSPMDataBase {

    @Since(1.1)
    public int AppVersion;


    public BlufiCustomSPMDataConfigurationRequest()
    {
        MsgType = (byte) MessageType.MT_CONFIGURATION_REQEST.ordinal();
        AppVersion = 5;
    }
}
