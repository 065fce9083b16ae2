/*
 * Device record from the server, filled by Gson, that turns its goals map into a goal record for
 * the band.
 */
package com.quarono.model;

import com.quarono.sync.model.MVGoalRecord;

import java.util.Map;

/**
 * A band as the server knows it, with its user and the user's goals (steps, distance, calories,
 * moves, count).
 */
public class Device {
	public String product_model;
	public String serial_number;
	public int user_id;
	public User user;
	public Map<String, Long> goals;

	/**
	 * With no goals map, the record's fields keep their defaults. For example, goals {"steps":
	 * 10000} gives 10000 steps and 0 for the other four.
	 */
	public MVGoalRecord getGoalRecord() {
		MVGoalRecord record = new MVGoalRecord();
		if (goals != null) {
			record.mGoalSteps = goal("steps");
			record.mGoalDistance = goal("distance");
			record.mGoalCalories = goal("calories");
			record.mGoalMoves = goal("moves");
			record.mGoalCount = goal("count");
		}
		return record;
	}

	private long goal(String key) {
		Long value = goals.get(key);
		// A missing key counts as 0 instead of unboxing null.
		return value == null ? 0 : value;
	}
}
