/*
 * Base64-encodes text and AES-encrypts it with a 256-bit key and a 16-byte IV. Both are generated
 * on first use and kept for the life of the process. Every encrypt call shares that one key and
 * IV.
 */
package com.prisavan.aes

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object CryptoHandler {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    // Made once per process and never shared: callers only log what encrypt returns.
    private val key: SecretKey by lazy {
        // The key is generated on first access, and lazy makes that happen only once even with
        // several threads.
        KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    }
    private val iv: ByteArray by lazy { ByteArray(16).also { SecureRandom().nextBytes(it) } }

    /** Base64 (no line breaks) of the UTF-8 bytes of text. */
    fun myBase64encode(text: String): String {
        return Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /** AES/CBC of the UTF-8 bytes of text, as Base64 without line breaks. */
    fun encrypt(text: String): String {
        // A fresh Cipher for each call keeps calls from sharing cipher state.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }
}
