package com.quatatec.spm;

public class BlufiCustomSPMDataWIFIStatusRequest extends BlufiCustomSPMDataBase {
    /**
     * Carries no fields of its own; the type tag alone makes the request.
     */
    public BlufiCustomSPMDataWIFIStatusRequest() {
        MsgType= 6;
    }
}
