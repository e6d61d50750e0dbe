/*
 * Names the two schemes Cipher branches on, and each constant carries its name as a string value.
 */
package com.zalvovan;

public enum CipherType {
  RC4_40("RC4_40"),
  AES_128_CBC("AES_128_CBC");

  private String value;

  CipherType(String type) {
    value = type;
  }

  public String getValue() {
    return value;
  }
}
