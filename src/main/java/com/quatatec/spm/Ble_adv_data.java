package com.quatatec.spm;

//
// BT advertising data.
//

public class Ble_adv_data {
    /**
     * Raw advertising bytes. Null until assigned, and no length is enforced.
     */
    public byte[] data;
}
