/*
 * Encrypts and decrypts strings with AES through javax.crypto, taking the key, IV and
 * transformation from a CipherOption. The String methods convert the option's key with
 * CryptoUtil.hex2Bytes and pass byte arrays to the protected methods. Cipher bytes go out through
 * CryptoUtil.bytes2Hex and come back in through hex2Bytes. Each call builds a fresh Cipher, so
 * calls share no state.
 */
package com.zalvovan.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

	/**
	 * Decrypted bytes become a String in the platform default charset; this matches encrypt's
	 * getBytes() only when both run with the same default.
	 */
	public static String decrypt(String cipherTextAsString, CipherOption option)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] plainText = SimpleCrypto.decrypt(
				CryptoUtil.hex2Bytes(option.getKey()),
				CryptoUtil.hex2Bytes(cipherTextAsString), option);
		return new String(plainText);
	}

	public static String encrypt(String plainText, CipherOption option)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] cipherText = SimpleCrypto.encrypt(
				CryptoUtil.hex2Bytes(option.getKey()), plainText.getBytes(),
				option);
		return CryptoUtil.bytes2Hex(cipherText);
	}

	/**
	 * The seed is used directly as the AES key, so init throws InvalidKeyException unless it is
	 * 16, 24 or 32 bytes. option.getAlgorithm() must name a mode that takes an IV of the block
	 * size; a wrong key or corrupted input usually ends in BadPaddingException at doFinal.
	 */
	protected static byte[] decrypt(byte[] seed, byte[] encrypted, CipherOption option)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(seed, "AES");
		Cipher cipher = Cipher.getInstance(option.getAlgorithm());
		byte[] _iv = CryptoUtil.hex2Bytes(option.getIV());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(_iv));
		return cipher.doFinal(encrypted);
	}

	protected static byte[] encrypt(byte[] seed, byte[] plainText, CipherOption option)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(seed, "AES");
		Cipher cipher = Cipher.getInstance(option.getAlgorithm());
		byte[] _iv = CryptoUtil.hex2Bytes(option.getIV());
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(_iv));
		return cipher.doFinal(plainText);
	}

}
