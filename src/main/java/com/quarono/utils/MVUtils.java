/*
 * Converts the band's time counts to Java dates.
 */
package com.quarono.utils;

import java.util.Date;

public class MVUtils {
	/**
	 * 2000-01-01 00:00 UTC, where the band's clock starts, in milliseconds since 1970.
	 */
	private static final long BAND_EPOCH = 946684800000L;

	/**
	 * The band counts seconds since 2000-01-01 00:00 UTC.
	 */
	public static Date xSeconds2Date(long seconds) {
		// For example, 300 band seconds gives BAND_EPOCH plus 300000 milliseconds. The long
		// multiply keeps large counts from overflowing.
		return new Date(BAND_EPOCH + seconds * 1000);
	}
}
