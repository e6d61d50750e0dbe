/*
 * Encrypts and decrypts strings with one of two schemes, chosen by the CipherType fixed at
 * construction together with the key and IV. The RC4_40 path builds a new RC4 from the secret key
 * on each call, and it carries ciphertext as hex text. The AES_128_CBC path wraps the algorithm
 * name, key and IV in a CipherOption and hands the work to SimpleCrypto. A failure while setting
 * up or running a cipher, or an unmatched type, gives null rather than an exception.
 */
package com.zalvovan;

import com.zalvovan.util.CipherOption;
import com.zalvovan.util.CryptoUtil;
import com.zalvovan.util.RC4;
import com.zalvovan.util.SimpleCrypto;

public class Cipher {

  private CipherType cipherType;
  private String secretKey;
  private String aesInitialVector;

  private static final String AES_ALGORITHM = "AES/CBC/PKCS7Padding";

  public Cipher(CipherType ct, String sKey, String aiv) {
    this.cipherType = ct;
    this.secretKey = sKey;
    this.aesInitialVector = aiv;
  }

  /**
   * For RC4_40 the message must be hex such as encrypt produces. The result is null when the RC4
   * key setup or SimpleCrypto throws, or when cipherType is null.
   */
  public String decrypt(String message) {
    if (this.cipherType == CipherType.RC4_40) {
      RC4 rc4 = null;

      try {
        rc4 = new RC4(this.secretKey);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      byte[] crypto = CryptoUtil.hex2Bytes(message);
      byte[] plainTxt = rc4.rc4(crypto);
      // This decodes with the platform default charset, as encrypt's getBytes() does, so a round
      // trip relies on both sides sharing that charset.
      return new String(plainTxt);
    } else if (this.cipherType == CipherType.AES_128_CBC) {
      CipherOption ops = new CipherOption(AES_ALGORITHM, this.secretKey, this.aesInitialVector);
      String plainTxt = null;
      try {
        plainTxt = SimpleCrypto.decrypt(message, ops);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      return plainTxt;
    } else {
      return null;
    }
  }

  /**
   * Mirrors decrypt, and returns null on the same failures.
   */
  public String encrypt(String message) {
    if (this.cipherType == CipherType.RC4_40) {
      RC4 rc4 = null;

      try {
        rc4 = new RC4(this.secretKey);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      byte[] crypto = rc4.rc4(message.getBytes());
      // decrypt's RC4 branch reads this hex text back with hex2Bytes.
      String encryptString = CryptoUtil.bytes2Hex(crypto);
      return encryptString;
    } else if (this.cipherType == CipherType.AES_128_CBC) {
      CipherOption ops = new CipherOption(AES_ALGORITHM, this.secretKey, this.aesInitialVector);
      String encryptString = null;
      try {
        encryptString = SimpleCrypto.encrypt(message, ops);

      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      return encryptString;
    } else {
      return null;
    }
  }

  public String getAESInitialVector() {
    return aesInitialVector;
  }

  public CipherType getCipherType() {
    return cipherType;
  }

  public String getSecretKey() {
    return secretKey;
  }

  @Override
  public String toString() {
    // A null cipherType is printed as "null" so that getValue() is never called on it.
    return "Cipher{" +
        "CipherType=" + (cipherType != null ? cipherType.getValue() : "null") +
        ", SecretKey=" + secretKey +
        ", AESInitialVector=" + aesInitialVector +
        '}';
  }
}
