/*
 * A struct whose size is 32 bits for its own fields plus the value ObjectiveCUtils.sizeof returns
 * for the DTSsetRecord_t class.
 */
package com.quarono.sync.model.struct;

import com.quarono.utils.ObjectiveCUtils;

public class UTCAreaSetRecord_t extends TypedefStruct {
    byte mRtcUTCSet;
    byte mDisUTCSet;
    DTSsetRecord_t mDtsSet;
    int mCrc;

    @Override
    protected int numberOfBits() {
        return 8*4 + ObjectiveCUtils.sizeof(DTSsetRecord_t.class);
    }

    @Override
    public void memcpy(byte[] bytes, int position, int length) {

    }
}
