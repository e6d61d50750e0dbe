package com.zalvovan.util;

public class CryptoUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] hex2Bytes(String hex) {
		if (hex == null)
			return null;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	public static String bytes2Hex(byte[] bytes) {
		if (bytes == null)
			return null;
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		return sb.toString();
	}
}
