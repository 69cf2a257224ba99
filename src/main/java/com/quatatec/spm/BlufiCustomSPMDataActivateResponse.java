/*
 * Result code and text; not a BlufiCustomSPMDataBase subclass, so no MsgType.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataActivateResponse {

    public int ResultCode;
    public String ResultString;
}
