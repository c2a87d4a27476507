/*
 * The vault file's encryption, file version 2. A key is derived from the master password with
 * PBKDF2-SHA256; a random vault key, wrapped under that key with AES-256-GCM, seals the data with
 * AES-256-GCM. The blob carries its version, iteration count and salt, so that the password (or the
 * derived key) alone opens it. Every byte before each sealed part is that part's associated data,
 * so an altered header fails the same way an altered ciphertext does.
 *
 * Layout: [version 1][iterations 4, big-endian][salt 16][wrap iv 12][wrapped vault key 32+16]
 *         [data iv 12][sealed data + 16-byte tag]
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import java.nio.ByteBuffer
import java.security.GeneralSecurityException

/** Encrypts and decrypts the vault file. */
object VaultCrypto {
    private const val VERSION: Byte = 2
    private const val SALT = 16
    private const val KEY = 32
    private const val IV = 12
    private const val TAG = 16

    // The parts' offsets in the blob.
    private const val SALT_AT = 1 + 4
    private const val WRAP_IV_AT = SALT_AT + SALT
    private const val WRAPPED_AT = WRAP_IV_AT + IV
    private const val DATA_IV_AT = WRAPPED_AT + KEY + TAG
    private const val DATA_AT = DATA_IV_AT + IV

    /** A new random salt of 16 bytes. */
    fun newSalt(): ByteArray = Crypto.randomBytes(SALT)

    /** The 32-byte key PBKDF2-SHA256 derives from [password]. */
    fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): ByteArray =
        Crypto.pbkdf2Sha256(password, salt, iterations, KEY)

    /** A new random vault key of 32 bytes. */
    fun newVaultKey(): ByteArray = Crypto.randomBytes(KEY)

    /**
     * Seals [plain] under [vaultKey], and [vaultKey] under [key], which was derived with [salt]
     * and [iterations]; both go into the blob.
     */
    fun encrypt(plain: ByteArray, key: ByteArray, vaultKey: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        require(salt.size == SALT) { "the salt must be $SALT bytes" }
        val head = ByteBuffer.allocate(SALT_AT).put(VERSION).putInt(iterations).array() + salt
        val wrapIv = Crypto.randomBytes(IV)
        val wrapped = Crypto.engine.aesGcmSeal(key, wrapIv, head, vaultKey)
        val beforeData = head + wrapIv + wrapped + Crypto.randomBytes(IV)
        val dataIv = beforeData.copyOfRange(DATA_IV_AT, DATA_AT)
        return beforeData + Crypto.engine.aesGcmSeal(vaultKey, dataIv, beforeData, plain)
    }

    /**
     * The data in [blob], opened with the derived [key]; throws GeneralSecurityException for a
     * wrong key, another file version, or any altered byte.
     */
    fun decrypt(blob: ByteArray, key: ByteArray): ByteArray {
        checkShape(blob)
        val vaultKey = Crypto.engine.aesGcmOpen(
            key,
            blob.copyOfRange(WRAP_IV_AT, WRAPPED_AT),
            blob.copyOfRange(0, WRAP_IV_AT),
            blob.copyOfRange(WRAPPED_AT, DATA_IV_AT),
        )
        try {
            return Crypto.engine.aesGcmOpen(
                vaultKey,
                blob.copyOfRange(DATA_IV_AT, DATA_AT),
                blob.copyOfRange(0, DATA_AT),
                blob.copyOfRange(DATA_AT, blob.size),
            )
        } finally {
            vaultKey.fill(0)
        }
    }

    /** The salt and iteration count [blob] was made with, which the password's key needs. */
    fun saltAndIterations(blob: ByteArray): Pair<ByteArray, Int> {
        checkShape(blob)
        return blob.copyOfRange(SALT_AT, WRAP_IV_AT) to ByteBuffer.wrap(blob, 1, 4).int
    }

    private fun checkShape(blob: ByteArray) {
        if (blob.size < DATA_AT + TAG) throw GeneralSecurityException("not a vault file: too short")
        if (blob[0] != VERSION) throw GeneralSecurityException("vault file version ${blob[0]}, not $VERSION")
    }
}
