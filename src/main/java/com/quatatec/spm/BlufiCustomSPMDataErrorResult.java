/*
 * Error report with type, code and text; no constructor assigns MsgType, so it stays 0 until set.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataErrorResult extends BlufiCustomSPMDataBase {

    public byte type;
    public int code;
    public String error;

}
