/*
 * Declares the native entry points that AppleCrypto calls. Each one returns an integer status and
 * writes its result into an output array supplied by the caller, so sizing that array is the
 * caller's job. abi must be checked before any other call.
 */
package com.syrenex.desktop

/**
 * The JNI surface, as Kotlin sees it.
 *
 * Every call answers with a status code; anything the caller wants back comes in
 * through an `out` buffer it allocated.
 */
object AppleNative {
    /** Must answer 1; `load` checks it before anything else is called. */
    @JvmStatic external fun abi(): Int

    @JvmStatic external fun random(out: ByteArray): Int

    @JvmStatic external fun sha256(input: ByteArray, out: ByteArray): Int

    /**
     * algorithm is one of the integer codes that AppleCrypto maps from HmacAlgorithm.
     */
    @JvmStatic external fun hmac(algorithm: Int, key: ByteArray, input: ByteArray, out: ByteArray): Int

    @JvmStatic external fun pbkdf2(password: ByteArray, salt: ByteArray, rounds: Int, out: ByteArray): Int

    @JvmStatic external fun gcmSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray, out: ByteArray): Int

    @JvmStatic external fun gcmOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray, out: ByteArray): Int

    @JvmStatic external fun cbcDecrypt(key: ByteArray, iv: ByteArray, input: ByteArray, out: ByteArray): Int

    /**
     * Fills both arrays at once: the private key and its matching public point.
     */
    @JvmStatic external fun p256New(privateKey: ByteArray, publicPoint: ByteArray): Int

    @JvmStatic external fun p256Check(point: ByteArray): Int

    @JvmStatic external fun p256Agree(privateKey: ByteArray, point: ByteArray, out: ByteArray): Int
}
