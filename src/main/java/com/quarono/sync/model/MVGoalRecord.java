/*
 * A plain mutable holder for goal figures and a CRC field; every field starts at zero, and the
 * class has no behaviour.
 */
package com.quarono.sync.model;

public class MVGoalRecord {
    public long mGoalMoves = 0x00;
    public long mGoalDistance = 0x00;
    public long mGoalCalories = 0x00;
    public long mGoalCount = 0x00;
    public long mGoalSteps = 0x00;
    public long mMaxGoal = 0x00;
    public int mNoUse16 = 0x00;
    public int mCrc = 0x00;
}
