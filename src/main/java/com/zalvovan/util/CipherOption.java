package com.zalvovan.util;

public class CipherOption {

	private final String algorithm;
	private final String key;
	private final String iv;

	public CipherOption(String algorithm, String key, String iv) {
		this.algorithm = algorithm;
		this.key = key;
		this.iv = iv;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getKey() {
		return key;
	}

	public String getIV() {
		return iv;
	}
}
