/*
 * A struct descriptor whose size is fixed at 96 bits, so sizeof reports 12 bytes.
 */
package com.quarono.sync.model.struct;

public class SwitchSetRecord_t  extends TypedefStruct {

    @Override
    protected int numberOfBits() {
        return 96;
    }

    @Override
    public void memcpy(byte[] bytes, int position, int length) {

    }
}
