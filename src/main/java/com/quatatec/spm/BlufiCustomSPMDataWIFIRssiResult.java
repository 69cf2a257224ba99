/*
 * Result message that carries one RSSI reading as a signed byte.
 */
package com.quatatec.spm;

public class BlufiCustomSPMDataWIFIRssiResult extends BlufiCustomSPMDataBase {
    public byte RSSI;
}
