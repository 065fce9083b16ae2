/*
 * A goal struct sized as a 2-byte field, ten 4-byte goals and a 2-byte CRC: 16 + 320 + 16 = 352
 * bits, so sizeof gives 44 bytes.
 */
package com.quarono.sync.model.struct;

public class GoalSetRecord_t  extends TypedefStruct {

    private int MAX_GOAL_COUNT = 10;

    public int mNoUse16;
    public long[] mGoalSet = new long[MAX_GOAL_COUNT];
    public int mCrc;

    @Override
    protected int numberOfBits() {
        return 2*8  + MAX_GOAL_COUNT*32 + 2*8;
    }

    @Override
    public void memcpy(byte[] bytes, int position, int length) {

    }
}
