/*
 * Log reply: MsgType 28 (MT_GET_LOG_RESPONSE), carrying a size and the log text, both unset until
 * filled.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataLogResponse extends BlufiCustomSPMDataBase {

    public int LogSize;
    public String LogString;

    public BlufiCustomSPMDataLogResponse()
    {
        MsgType = (byte) MessageType.MT_GET_LOG_RESPONSE.ordinal();
    }
}
