/*
 * Tests how MoveBandCommunicationManager joins reply frames from BLE packets and how it parses
 * records, with every callback logged through a proxy. Frames are built from hex in the 55AA,
 * little-endian length, command, payload and CRC layout, so a test can split a frame or give it a
 * wrong length.
 */
package com.quarono.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarono.sync.model.BTDeviceResponseModel;
import com.quarono.sync.model.MVRecord;
import com.quarono.utils.EncodeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoveBandCommunicationManagerTest {
	private final List<String> calls = new ArrayList<>();
	private final MoveBandCommunicationManager manager = new MoveBandCommunicationManager(RuntimeEnvironment.getApplication());

	{
		// Field initializers and this block run in textual order, so manager is already set here.
		// Each call is logged as its name plus its argument list, e.g. onProgress[5].
		manager.setCommunicationCallback((BTLEDeviceCommunicationCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BTLEDeviceCommunicationCallback.class}, (proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return method.getReturnType() == boolean.class ? false : null;
				}));
	}

	@After
	public void stopWatchdog() {
		manager.clearTimeout();
	}

	/** A reply to "read time": 2026-12-16 08:15:00. */
	private static byte[] timeReply(String length) {
		// The caller sets the length field so that it can be wrong; "0900" is the little-endian 9
		// that covers the command, six payload bytes and the CRC.
		String body = length + "0B" + "1A0C10080F00";
		return EncodeUtils.hexStringToByteArray("55AA" + body + EncodeUtils.crc(body));
	}

	@Test
	public void replySplitOverPacketsIsJoinedAndItsCrcAccepted() {
		byte[] frame = timeReply("0900");
		// The first 8 of the 13 bytes alone must give null and fire nothing.
		assertNull(manager.handleMessage(Arrays.copyOfRange(frame, 0, 8)));
		assertTrue(calls.isEmpty());
		manager.handleMessage(Arrays.copyOfRange(frame, 8, frame.length));
		assertEquals(Arrays.asList("onProgress[5]"), calls);
	}

	@Test
	public void overshootingFrameIsDroppedAndStrayContinuationIgnored() {
		byte[] frame = timeReply("0900");
		assertNull(manager.handleMessage(Arrays.copyOfRange(frame, 8, frame.length)));
		// Its CRC is valid, so only the declared length of 3 can make the manager drop it; the
		// tail sent after it must then complete nothing.
		assertNull(manager.handleMessage(timeReply("0300")));
		assertNull(manager.handleMessage(Arrays.copyOfRange(frame, 8, frame.length)));
		assertTrue(calls.isEmpty());
	}

	private static byte[] record(int steps, boolean goodCrc) {
		String head = "10203040" + "0E00";
		String crc = goodCrc ? EncodeUtils.crc(head) : "0000";
		// A 14-byte record: time, size and CRC (or 0000), then steps little-endian (120 becomes
		// 7800), then four zero bytes.
		return EncodeUtils.hexStringToByteArray(head + crc + EncodeUtils.invertHex(String.format("%04X", steps)) + "00000000");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void recordsWithBadCrcAreSkippedAndTenEmptyRecordsEndTheParse() throws Exception {
		byte[] empty = new byte[140];
		Arrays.fill(empty, (byte) 0xFF);
		byte[] area = new byte[14 * 3 + 140 + 14];
		System.arraycopy(record(120, true), 0, area, 0, 14);
		System.arraycopy(record(500, false), 0, area, 14, 14);
		System.arraycopy(record(330, true), 0, area, 28, 14);
		System.arraycopy(empty, 0, area, 42, 140);
		System.arraycopy(record(999, true), 0, area, 182, 14);

		Method parse = MoveBandCommunicationManager.class.getDeclaredMethod("parseAllRecords", byte[].class);
		parse.setAccessible(true);
		List<BTDeviceResponseModel> records = (List<BTDeviceResponseModel>) parse.invoke(manager, area);
		// The 500-step record fails its CRC and the 999-step one follows ten blank 0xFF slots, so
		// only 120 and 330 remain.
		assertEquals(2, records.size());
		assertEquals(120.0, records.get(0).getDoubleValueForKey(MVRecord.STEPS), 0);
		assertEquals(330.0, records.get(1).getDoubleValueForKey(MVRecord.STEPS), 0);
	}
}
