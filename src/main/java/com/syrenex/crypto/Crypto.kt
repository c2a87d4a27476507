/*
 * The one place the app's code reaches encryption through: it holds the engine in use (the JVM's
 * own until a platform installs another with use) and offers the calls the app makes of it.
 */
package com.syrenex.crypto

/** The app's encryption, through the engine in use. */
object Crypto {
    private val noAad = ByteArray(0)

    /** The engine in use: [JcaCrypto] until [use] installs another. */
    @Volatile
    var engine: CryptoEngine = JcaCrypto
        private set

    /** Makes [engine] the one every later call goes through. */
    fun use(engine: CryptoEngine) {
        this.engine = engine
    }

    /** [size] secure random bytes. */
    fun randomBytes(size: Int): ByteArray = ByteArray(size).also { engine.random(it) }

    fun sha256(data: ByteArray): ByteArray = engine.sha256(data)

    /** PBKDF2-HMAC-SHA256 of [password]. */
    fun pbkdf2Sha256(password: CharArray, salt: ByteArray, iterations: Int, length: Int): ByteArray =
        engine.pbkdf2Sha256(password, salt, iterations, length)

    /** AES-GCM with no associated data: ciphertext and tag. */
    fun aesGcmSeal(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        engine.aesGcmSeal(key, iv, noAad, plain)

    /** Opens [aesGcmSeal]'s output; throws on a wrong key or altered bytes. */
    fun aesGcmOpen(key: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray =
        engine.aesGcmOpen(key, iv, noAad, sealed)

    fun newP256Key(): P256Key = engine.p256NewKey()

    /** Returns [point] once the engine has found it a valid P-256 point; throws otherwise. */
    fun checkP256Point(point: ByteArray): ByteArray {
        engine.p256CheckPoint(point)
        return point
    }
}
