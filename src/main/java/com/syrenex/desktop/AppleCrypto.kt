/*
 * Implements the crypto engine by loading a native dylib, checking its interface version, and then
 * sending each primitive to an AppleNative call. Each operation allocates its output array in
 * Kotlin at the size the result must have and lets native code fill it. The returned status is
 * turned into an exception through ok. An instance can only come from load, because the
 * constructor is private, so the version check always runs before any other native call.
 */
package com.syrenex.desktop

import com.syrenex.crypto.CryptoEngine
import com.syrenex.crypto.HmacAlgorithm
import com.syrenex.crypto.P256Key
import com.syrenex.crypto.passwordBytes
import java.io.File
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException

/**
 * The macOS implementation of [CryptoEngine], backed by `libadytum-crypto` through
 * [AppleNative].
 */
class AppleCrypto private constructor() : CryptoEngine {

    companion object {
        const val LIBRARY = "libadytum-crypto.dylib"

        /** The native interface version this app was built against. */
        private const val ABI = 1

        /**
         * Status codes shared with the native side; TAG is the length in bytes of the GCM
         * authentication tag that follows the ciphertext.
         */
        private const val OK = 0
        private const val REFUSED = 1
        private const val TAG = 16

        /**
         * Maps a status to success or an exception that names the operation; for example, status 7
         * from "SHA-256" becomes "SHA-256 failed (7)".
         */
        private fun ok(status: Int, what: String) = when (status) {
            OK -> Unit
            REFUSED -> throw GeneralSecurityException("$what: refused")
            else -> throw GeneralSecurityException("$what failed ($status)")
        }

        /**
         * Where the dylib lives: the `adytum.cryptoLib` system property if set,
         * otherwise inside the packaged app.
         */
        fun libraryFile(): File? {
            // The property wins even inside a packaged app.
            System.getProperty("adytum.cryptoLib")?.let { return File(it) }

            // Without a packaged launcher this returns null, and the default argument of load then
            // fails through checkNotNull.
            val appPath = System.getProperty("jpackage.app-path") ?: return null
            // The launcher sits in `Contents/MacOS`; the library in `Contents/app`.
            val contents = File(appPath).parentFile?.parentFile ?: return null
            // For example, a launcher at A.app/Contents/MacOS/A resolves to
            // A.app/Contents/app/libadytum-crypto.dylib.
            return contents.resolve("app").resolve(LIBRARY)
        }

        /** Throws, rather than falling back to something softer. */
        @JvmStatic
        fun load(file: File = checkNotNull(libraryFile()) {
            "$LIBRARY: no packaged app"
        }): AppleCrypto {
            // The library has to be loaded before abi, itself a native method, can be called;
            // System.load needs an absolute path.
            System.load(file.absolutePath)
            val abi = AppleNative.abi()
            // A mismatch throws IllegalStateException, and no instance is created.
            check(abi == ABI) { "$LIBRARY speaks $abi, the app $ABI" }
            return AppleCrypto()
        }
    }

    override val name = "Apple (CryptoKit, CommonCrypto, Security)"

    override fun random(out: ByteArray) = ok(AppleNative.random(out), "random")

    /**
     * 32 bytes is the SHA-256 digest length.
     */
    override fun sha256(data: ByteArray): ByteArray =
        ByteArray(32).also { ok(AppleNative.sha256(data, it), "SHA-256") }

    /**
     * The output is sized by algorithm.bytes, so the native side must write exactly that many
     * bytes.
     */
    override fun hmac(algorithm: HmacAlgorithm, key: ByteArray, data: ByteArray): ByteArray =
        ByteArray(algorithm.bytes).also {
            ok(
                AppleNative.hmac(
                    when (algorithm) {
                        // These integers are the algorithm codes the native hmac expects; because
                        // the when is exhaustive, a new enum value will not compile until it is
                        // mapped here.
                        HmacAlgorithm.SHA1 -> 1
                        HmacAlgorithm.SHA256 -> 256
                        HmacAlgorithm.SHA512 -> 512
                    },
                    key,
                    data,
                    it,
                ),
                "HMAC",
            )
        }

    override fun pbkdf2Sha256(
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
        length: Int,
    ): ByteArray {
        // The password is turned into bytes only for the native call, and the finally block zeroes
        // them even when ok throws.
        val bytes = passwordBytes(password)
        try {
            return ByteArray(length).also {
                ok(AppleNative.pbkdf2(bytes, salt, iterations, it), "PBKDF2")
            }
        } finally {
            bytes.fill(0)
        }
    }

    override fun aesGcmSeal(
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        plaintext: ByteArray,
    ): ByteArray =
        ByteArray(plaintext.size + TAG).also {
            ok(AppleNative.gcmSeal(key, nonce, aad, plaintext, it), "AES-GCM")
        }

    override fun aesGcmOpen(
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        sealed: ByteArray,
    ): ByteArray {
        // This is the reverse of seal: 36 sealed bytes give a 20-byte plaintext.
        val out = ByteArray(sealed.size - TAG)
        // A tag mismatch gets its own exception type.
        when (val status = AppleNative.gcmOpen(key, nonce, aad, sealed, out)) {
            OK -> {}
            // Here REFUSED means authentication failed, so it becomes AEADBadTagException, a
            // subclass of GeneralSecurityException that callers can catch separately.
            REFUSED -> throw AEADBadTagException("Tag mismatch")
            else -> throw GeneralSecurityException("AES-GCM failed ($status)")
        }
        return out
    }

    /**
     * The output has the same length as the input.
     */
    override fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        ByteArray(data.size).also {
            ok(AppleNative.cbcDecrypt(key, iv, data, it), "AES-CBC")
        }

    override fun p256NewKey(): P256Key {
        // 32 bytes for the private scalar; 65 bytes is the size of an uncompressed P-256 point.
        val priv = ByteArray(32)
        val pub = ByteArray(65)
        ok(AppleNative.p256New(priv, pub), "P-256")
        return Key(priv, pub)
    }

    /**
     * Returns normally when the point is accepted and throws otherwise.
     */
    override fun p256CheckPoint(point: ByteArray) = ok(AppleNative.p256Check(point), "P-256 point")

    /** A P-256 key pair held as raw bytes; agreement is done natively. */
    private class Key(
        private val privateKey: ByteArray,
        override val publicPoint: ByteArray,
    ) : P256Key {
        // The shared secret comes back in a 32-byte array.
        override fun agree(peerPoint: ByteArray): ByteArray =
            ByteArray(32).also {
                ok(AppleNative.p256Agree(privateKey, peerPoint, it), "P-256 agreement")
            }
    }
}
