/*
 * The primitives the app's encryption is built from, as one interface a platform can answer with
 * its own library (AppleCrypto on macOS, JcaCrypto elsewhere), and the small types they use.
 */
package com.syrenex.crypto

import java.nio.ByteBuffer
import java.nio.CharBuffer

/** The cryptographic primitives the app uses; [Crypto] hands them to the rest of the code. */
interface CryptoEngine {
    /** A name for reports, such as the self-test. */
    val name: String

    /** Fills [out] with secure random bytes. */
    fun random(out: ByteArray)

    fun sha256(data: ByteArray): ByteArray

    /** An HMAC of [algorithm.bytes][HmacAlgorithm.bytes] bytes. */
    fun hmac(algorithm: HmacAlgorithm, key: ByteArray, data: ByteArray): ByteArray

    /** PBKDF2-HMAC-SHA256 of the UTF-8 bytes of [password]. */
    fun pbkdf2Sha256(password: CharArray, salt: ByteArray, iterations: Int, length: Int): ByteArray

    /** AES-GCM: the ciphertext followed by the 16-byte tag. */
    fun aesGcmSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray

    /** Opens what [aesGcmSeal] made; AEADBadTagException on a wrong key or altered bytes. */
    fun aesGcmOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray

    /** AES-CBC decryption; the output is as long as the input, no padding removed. */
    fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray

    fun p256NewKey(): P256Key

    /** Throws GeneralSecurityException unless [point] is a 65-byte uncompressed point on P-256. */
    fun p256CheckPoint(point: ByteArray)
}

/** The HMAC hashes, with the length of their output in bytes. */
enum class HmacAlgorithm(val bytes: Int) {
    SHA1(20),
    SHA256(32),
    SHA512(64),
}

/** A P-256 key pair for ECDH. */
interface P256Key {
    /** The public key as a 65-byte uncompressed point. */
    val publicPoint: ByteArray

    /** The 32-byte shared x coordinate with the peer's [peerPoint]. */
    fun agree(peerPoint: ByteArray): ByteArray
}

/** The UTF-8 bytes of [password], made without a String so that they can be wiped. */
fun passwordBytes(password: CharArray): ByteArray {
    val buffer: ByteBuffer = Charsets.UTF_8.encode(CharBuffer.wrap(password))
    val bytes = ByteArray(buffer.remaining())
    buffer.get(bytes)
    // The encoder's own buffer holds the same bytes: wipe it too.
    buffer.array().fill(0)
    return bytes
}
