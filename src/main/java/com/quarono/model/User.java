/*
 * User settings that come with a device, filled in by Gson.
 */
package com.quarono.model;

/**
 * The owner of a device as the server sends it; height is in inches.
 */
public class User {
	public String email;
	public int height;
	public boolean use_24_hour_clock;
	public boolean use_metric;
}
