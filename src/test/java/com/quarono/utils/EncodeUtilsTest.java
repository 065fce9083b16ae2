/*
 * Pins down the byte helpers that the frame code relies on: the byte order of the hex CRC, hex
 * conversion both ways with byte reversal, little-endian reads, and NSMutableData's check for a
 * trailing run of 140 0xFF bytes.
 */
package com.quarono.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class EncodeUtilsTest {

	@Test
	public void crcIsModbusLowByteFirst() {
		// The CRC-16/MODBUS check value of "123456789" is 0x4B37.
		assertEquals("374B", EncodeUtils.crc("313233343536373839"));
	}

	@Test
	public void hexRoundTripsAndInvertsByteOrder() {
		byte[] bytes = {0x55, (byte) 0xAA, 0x03, 0x00};
		assertEquals("55AA0300", EncodeUtils.byteArrayToHexString(bytes));
		// Lower-case hex is accepted, while byteArrayToHexString is expected to give upper case.
		assertArrayEquals(bytes, EncodeUtils.hexStringToByteArray("55aa0300"));
		// Pairs are reversed, not characters: "12345678" gives "78563412", not "87654321".
		assertEquals("78563412", EncodeUtils.invertHex("12345678"));
	}

	@Test
	public void littleEndianReads() {
		byte[] bytes = EncodeUtils.hexStringToByteArray("0300FEFFFFFF");
		assertEquals(3, ObjectiveCUtils.unsignedShort(bytes, 0));
		// FE FF FF FF read from offset 2 comes back as a long, so the set top bit does not make it
		// negative.
		assertEquals(0xFFFFFFFEL, ObjectiveCUtils.unsignedInt(bytes, 2));
	}

	@Test
	public void endsIn140_0xFFNeedsAllOfTheLast140Bytes() {
		byte[] tail = new byte[140];
		Arrays.fill(tail, (byte) 0xFF);
		NSMutableData data = new NSMutableData();
		data.append(new byte[] {1, 2});
		data.append(tail, 0, 139);
		// 139 bytes leave the run one short; the leading 1 and 2 show that only the end is
		// checked.
		assertFalse(data.endsIn140_0xFF());
		data.append(tail, 139, 1);
		assertTrue(data.endsIn140_0xFF());
	}
}
