/*
 * Converts between hex strings and byte arrays and computes the checksum the band expects.
 */
package com.quarono.utils;

/**
 * Hex strings and the band's CRC. Hex is written in upper case; crc uses the same case, so CRC
 * strings can be compared with byteArrayToHexString output as they stand.
 */
public class EncodeUtils {

	public static byte[] hexStringToByteArray(String hex) {
		// Two hex digits make one byte. An odd trailing digit is ignored, and a pair that is not
		// hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Parsing gives 0 to 255, and the cast wraps "FF" to the byte -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF stops sign extension, so the byte -1 prints as "FF" and not
			// "FFFFFFFF".
			builder.append(String.format("%02X", b & 0xFF));
		}
		return builder.toString();
	}

	/**
	 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF) over the bytes of the hex
	 * string, returned as 4 hex digits with the low byte first, as the band stores it.
	 */
	public static String crc(String hex) {
		int crc = 0xFFFF;
		for (byte b : hexStringToByteArray(hex)) {
			// Each byte is folded into the low eight bits and then shifted out bit by bit, with
			// the polynomial applied whenever a 1 drops out.
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		// A crc of 0x1234 prints as "3412". Empty input leaves 0xFFFF and gives "FFFF".
		return String.format("%02X%02X", crc & 0xFF, crc >>> 8);
	}

	/**
	 * Reverses the byte order of a hex string: "0003" gives "0300".
	 */
	public static String invertHex(String hex) {
		StringBuilder builder = new StringBuilder();
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			builder.append(hex, i, i + 2);
		}
		return builder.toString();
	}
}
