/*
 * A struct descriptor whose size is fixed at 64 bits, so sizeof reports 8 bytes.
 */
package com.quarono.sync.model.struct;

public class DTSsetRecord_t extends TypedefStruct {

    @Override
    protected int numberOfBits() {
        return 64;
    }

    @Override
    public void memcpy(byte[] bytes, int position, int length) {

    }
}
