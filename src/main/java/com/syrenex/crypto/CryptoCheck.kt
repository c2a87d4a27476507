/*
 * Known-answer checks of a crypto engine: each primitive is run on a published test vector and its
 * answer compared, byte for byte, with the published one. The vectors are written as hex:
 * SHA-256 of "abc" (FIPS 180-2), HMAC test case 2 (RFC 2202 for SHA-1, RFC 4231 for SHA-256 and
 * SHA-512), PBKDF2-HMAC-SHA256 of "password" and "salt" at 4096 iterations, the GCM
 * specification's test case 16 (AES-256 with associated data), and SP 800-38A's CBC-AES256
 * decryption. P-256 has no key import in CryptoEngine, so it gets an agreement round trip.
 */
package com.syrenex.crypto

import java.security.GeneralSecurityException

/** Checks that a [CryptoEngine] gives the published answers. */
object CryptoCheck {
    private const val GCM_KEY = "feffe9928665731c6d6a8f9467308308feffe9928665731c6d6a8f9467308308"
    private const val GCM_IV = "cafebabefacedbaddecaf888"
    private const val GCM_AAD = "feedfacedeadbeeffeedfacedeadbeefabaddad2"
    private const val GCM_PLAIN = "d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72" +
        "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39"
    private const val GCM_SEALED = "522dc1f099567d07f47f37a32a84427d643a8cdcbfe5c0c97598a2bd2555d1aa" +
        "8cb08e48590dbb3da7b08b1056828838c5f61e6393ba7a0abcc9f662" +
        // the tag
        "76fc6ece0f4e1768cddf8853bb2d551b"

    /**
     * Runs every check on [engine]; returns a short summary, or throws
     * GeneralSecurityException naming the first primitive that gave another answer.
     */
    fun run(engine: CryptoEngine): String {
        expect("SHA-256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", engine.sha256("abc".encodeToByteArray()))

        val jefe = "Jefe".encodeToByteArray()
        val question = "what do ya want for nothing?".encodeToByteArray()
        expect("HMAC-SHA1", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", engine.hmac(HmacAlgorithm.SHA1, jefe, question))
        expect("HMAC-SHA256", "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", engine.hmac(HmacAlgorithm.SHA256, jefe, question))
        expect(
            "HMAC-SHA512",
            "164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea250554" +
                "9758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737",
            engine.hmac(HmacAlgorithm.SHA512, jefe, question),
        )

        expect(
            "PBKDF2",
            "c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a",
            engine.pbkdf2Sha256("password".toCharArray(), "salt".encodeToByteArray(), 4096, 32),
        )

        val key = hex(GCM_KEY)
        val iv = hex(GCM_IV)
        val aad = hex(GCM_AAD)
        expect("AES-GCM seal", GCM_SEALED, engine.aesGcmSeal(key, iv, aad, hex(GCM_PLAIN)))
        expect("AES-GCM open", GCM_PLAIN, engine.aesGcmOpen(key, iv, aad, hex(GCM_SEALED)))
        // An altered tag must be refused, not opened.
        val altered = hex(GCM_SEALED).also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        if (runCatching { engine.aesGcmOpen(key, iv, aad, altered) }.isSuccess) {
            throw GeneralSecurityException("AES-GCM opened an altered message")
        }

        expect(
            "AES-CBC",
            "6bc1bee22e409f96e93d7e117393172a",
            engine.aesCbcDecrypt(
                hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4"),
                hex("000102030405060708090a0b0c0d0e0f"),
                hex("f58c4c04d6e5f1ba779eabfb5f7bfbd6"),
            ),
        )

        val a = engine.p256NewKey()
        val b = engine.p256NewKey()
        engine.p256CheckPoint(a.publicPoint)
        val shared = a.agree(b.publicPoint)
        if (shared.size != 32 || !shared.contentEquals(b.agree(a.publicPoint))) {
            throw GeneralSecurityException("P-256: the two sides agree on different secrets")
        }
        // A point moved off the curve must be refused.
        val offCurve = a.publicPoint.copyOf().also { it[64] = (it[64].toInt() xor 1).toByte() }
        if (runCatching { engine.p256CheckPoint(offCurve) }.isSuccess) {
            throw GeneralSecurityException("P-256 took a point off the curve")
        }

        return "SHA-256, HMAC, PBKDF2, AES-GCM, AES-CBC and P-256 give the published answers"
    }

    private fun expect(what: String, hexAnswer: String, actual: ByteArray) {
        if (!actual.contentEquals(hex(hexAnswer))) throw GeneralSecurityException("$what gave another answer")
    }

    private fun hex(text: String): ByteArray = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
