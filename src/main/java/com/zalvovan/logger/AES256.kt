package com.zalvovan.logger

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256 for the monitoring log files: the key is the SHA-256 of the logger's authenticate value; each entry has a
 * random IV, written before its cipher text.
 */
object AES256 {
    private var key: ByteArray = digest("")

    fun setSecretKey(secretKey: String?) {
        key = digest(secretKey ?: "")
    }

    fun encode(plainText: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decode(cipherText: String): String? = try {
        val data = Base64.decode(cipherText, Base64.NO_WRAP)
        String(cipher(Cipher.DECRYPT_MODE, data.copyOf(16)).doFinal(data, 16, data.size - 16), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))

    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
    }
}
