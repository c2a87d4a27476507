/*
 * The engine's known answers, and the vault file's encryption refusing a wrong key or any altered
 * byte.
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import com.syrenex.crypto.CryptoCheck
import java.security.GeneralSecurityException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class CryptoTest {
    @Test
    fun `the engine gives the published answers`() {
        // Passes as long as CryptoCheck.run returns without throwing.
        CryptoCheck.run(Crypto.engine)
    }

    @Test
    fun `a P-256 point off the curve is refused`() {
        val point = Crypto.newP256Key().publicPoint
        // A fresh key's point passes and comes back equal; the test then expects one flipped bit
        // at index 33 to be refused, and the first 33 bytes alone to be refused too.
        assertArrayEquals(point, Crypto.checkP256Point(point))
        point[33] = (point[33].toInt() xor 1).toByte()
        assertThrows(GeneralSecurityException::class.java) { Crypto.checkP256Point(point) }
        assertThrows(GeneralSecurityException::class.java) { Crypto.checkP256Point(point.copyOf(33)) }
    }

    @Test
    fun `a vault blob opens with its key only, and no byte of it can change`() {
        val salt = VaultCrypto.newSalt()
        val key = VaultCrypto.deriveKey("right".toCharArray(), salt, 1000)
        val plain = "secret".encodeToByteArray()
        val blob = VaultCrypto.encrypt(plain, key, VaultCrypto.newVaultKey(), salt, 1000)
        assertArrayEquals(plain, VaultCrypto.decrypt(blob, key))

        // The same salt with a different password must not decrypt.
        val wrong = VaultCrypto.deriveKey("wrong".toCharArray(), salt, 1000)
        assertThrows(GeneralSecurityException::class.java) { VaultCrypto.decrypt(blob, wrong) }
        // Every byte, the header's included, is covered.
        for (i in blob.indices) {
            // Each copy flips one bit of a single byte, and each must throw; the message names the
            // byte that failed.
            val altered = blob.copyOf().also { it[i] = (it[i].toInt() xor 0x40).toByte() }
            assertThrows(GeneralSecurityException::class.java, { VaultCrypto.decrypt(altered, key) }, "byte $i")
        }
        // A blob cut short by its last byte must not open either.
        assertThrows(GeneralSecurityException::class.java) { VaultCrypto.decrypt(blob.copyOf(blob.size - 1), key) }
    }
}
