/*
 * Log read request: MsgType 27 (MT_GET_LOG), with a read offset and size that the caller sets.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataGetlog extends BlufiCustomSPMDataBase {

    public int LogReadOffset;
    public int LogReadSize;

    public BlufiCustomSPMDataGetlog()
    {
        MsgType = (byte) MessageType.MT_GET_LOG.ordinal();
    }
}
