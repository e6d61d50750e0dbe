package com.zalvovan.logger

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256 for the monitoring log files: the key is the SHA-256 of the logger's authenticate value. */
object AES256 {
    private var key: ByteArray = digest("")

    fun setSecretKey(secretKey: String?) {
        key = digest(secretKey ?: "")
    }

    fun encode(plainText: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    fun decode(cipherText: String): String? = try {
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))

    private fun cipher(mode: Int) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(key.copyOf(16)))
    }
}
