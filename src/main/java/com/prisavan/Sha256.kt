/*
 * Hashes a string with SHA-256 and writes the 32-byte digest as 64 lower-case hex digits, the form
 * BalanceInquiryFragment uses for CHECKSUM.
 */
package com.prisavan

import java.security.MessageDigest

object Sha256 {

    /** SHA-256 of the UTF-8 bytes of input. */
    fun getSHA(input: String): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    }

    /** Lower-case hex, two digits a byte, left-padded with zeros to at least 64 characters. */
    fun toHexString(hash: ByteArray): String {
        val hex = StringBuilder(hash.size * 2)
        for (b in hash) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff
            // rather than a sign-extended value.
            val v = b.toInt() and 0xff
            hex.append(Character.forDigit(v shr 4, 16)).append(Character.forDigit(v and 0x0f, 16))
        }
        return hex.toString().padStart(64, '0')
    }
}
