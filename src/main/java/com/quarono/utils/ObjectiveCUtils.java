/*
 * Reads little-endian unsigned numbers from byte arrays and asks a struct class for its size.
 */
package com.quarono.utils;

import com.quarono.sync.model.struct.TypedefStruct;

/**
 * C-style helpers for the band's structs: sizeof, and little-endian reads ("0300" is 3).
 */
public class ObjectiveCUtils {

	public static int sizeof(Class<? extends TypedefStruct> struct) {
		try {
			// Needs a no-argument constructor. Any failure becomes an IllegalArgumentException
			// that names the class.
			return struct.getDeclaredConstructor().newInstance().sizeof();
		} catch (Exception e) {
			throw new IllegalArgumentException(struct.getName(), e);
		}
	}

	public static int unsignedShort(byte[] bytes, int offset) {
		// The bytes 0x34, 0x12 give 0x1234, which is 4660. Masking keeps each byte within 0 to
		// 255.
		return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
	}

	public static long unsignedInt(byte[] bytes, int offset) {
		// The cast to long before the shift keeps values at or above 2^31 positive: four 0xFF
		// bytes give 4294967295.
		return unsignedShort(bytes, offset) | (long) unsignedShort(bytes, offset + 2) << 16;
	}
}
