/*
 * Implements the RC4 stream cipher: the constructor runs the key schedule over a 256-byte state,
 * and each rc4 call XORs the data with the next keystream bytes. The state and the x and y indices
 * carry over between calls, so encrypting "ab" and then "cd" gives the same bytes as encrypting
 * "abcd" once. Decryption therefore needs a fresh instance with the same key, fed the bytes in the
 * same order.
 */
package com.zalvovan.util;

public class RC4 {

	private byte[] state = new byte[256];
	private int x = 0;
	private int y = 0;

	public RC4(String key) {
		this(key.getBytes());
	}

	public byte[] rc4(String msg) {
		if (msg == null)
			return null;
		// Converts with the platform default charset, so a non-ASCII message's bytes depend on the
		// device.
		byte[] data = msg.getBytes();
		return rc4(data);
	}

	// call before using rc4()
	public RC4(byte[] key) {
		for (int i = 0; i < 256; i++)
			state[i] = (byte) i;
		x = 0;
		y = 0;

		int i1 = 0, i2 = 0;

		// An empty key also throws NullPointerException, not only a null one.
		if (key == null || key.length == 0)
			throw new NullPointerException();
		for (int i = 0; i < 256; i++) {
			i2 = ((key[i1] & 0xff) + (state[i] & 0xff) + i2) & 0xff;
			byte tmp = state[i];
			state[i] = state[i2];
			state[i2] = tmp;
			i1 = (i1 + 1) % key.length;
		}
	}

	public byte[] rc4(byte[] data) {
		if (data == null)
			return null;
		byte[] cipher = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			x = (x + 1) & 0xff;
			y = ((state[x] & 0xff) + y) & 0xff;
			byte tmp = state[x];
			state[x] = state[y];
			state[y] = tmp;
			// tmp holds the pre-swap state[x], now stored at state[y], so this index is the sum of
			// the two swapped entries.
			int xorIndex = ((state[x] & 0xff) + (tmp & 0xff)) & 0xff;
			cipher[i] = (byte) (data[i] ^ state[xorIndex]);
		}
		return cipher;
	}
}
