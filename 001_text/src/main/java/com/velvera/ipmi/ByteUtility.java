package com.velvera.ipmi;

import java.util.Arrays;

/**
 * Byte helpers for the request and record layouts. Two-byte numbers go low byte first.
 */
public class ByteUtility {

	public static void intTo2Bytes(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >> 8);
	}

	public static int twoBytesToIntLSB(byte[] bytes) {
		return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
	}

	/**
	 * Packs a dotted IPv4 address into four bytes.
	 */
	public static byte[] ipToBytes(String ip) {
		String[] octets = ip.split("\\.");
		byte[] bytes = new byte[octets.length];
		for (int i = 0; i < octets.length; i++) {
			bytes[i] = (byte) Integer.parseInt(octets[i]);
		}
		return bytes;
	}

	public static byte[] getBytes(byte[] bytes, int offset, int length) {
		return Arrays.copyOfRange(bytes, offset, offset + length);
	}
}
