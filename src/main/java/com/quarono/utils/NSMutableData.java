/*
 * Collects byte chunks in the order they are appended and can check whether the data ends in a run
 * of 0xFF.
 */
package com.quarono.utils;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer.
 */
public class NSMutableData {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void append(byte[] bytes) {
		append(bytes, 0, bytes.length);
	}

	public void append(byte[] bytes, int position, int length) {
		data.write(bytes, position, length);
	}

	public byte[] bytes() {
		// toByteArray returns a new array on each call, so a caller can keep it while more data is
		// appended.
		return data.toByteArray();
	}

	public int size() {
		return data.size();
	}

	/**
	 * True when the buffer ends in 140 bytes of 0xFF, ten empty 14-byte records.
	 */
	public boolean endsIn140_0xFF() {
		byte[] bytes = bytes();
		// Fewer than 140 bytes cannot hold the run, and exactly 140 bytes of 0xFF are enough.
		if (bytes.length < 140) {
			return false;
		}
		for (int i = bytes.length - 140; i < bytes.length; i++) {
			// The cast is needed because Java bytes are signed, so 0xFF is stored as -1.
			if (bytes[i] != (byte) 0xFF) {
				return false;
			}
		}
		return true;
	}
}
