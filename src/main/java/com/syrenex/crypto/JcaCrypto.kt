/*
 * The default crypto engine: the JVM's own providers (JCA). SHA-256, HMAC, PBKDF2, AES-GCM,
 * AES-CBC and ECDH on P-256 each come from the standard algorithm names; a P-256 point is checked
 * against the curve's equation, since the key factory alone would take any coordinates.
 */
package com.syrenex.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** [CryptoEngine] on the JVM's own providers. */
object JcaCrypto : CryptoEngine {
    private const val TAG_BITS = 128
    private const val COORDINATE = 32
    private const val POINT = 1 + 2 * COORDINATE

    private val secureRandom = SecureRandom()

    /** P-256's domain parameters, as the JVM names them. */
    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    override val name = "Java (JCA)"

    override fun random(out: ByteArray) = secureRandom.nextBytes(out)

    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun hmac(algorithm: HmacAlgorithm, key: ByteArray, data: ByteArray): ByteArray {
        // The JCA names are "HmacSHA1", "HmacSHA256" and "HmacSHA512".
        val name = "Hmac${algorithm.name}"
        return Mac.getInstance(name).run {
            init(SecretKeySpec(key, name))
            doFinal(data)
        }
    }

    override fun pbkdf2Sha256(password: CharArray, salt: ByteArray, iterations: Int, length: Int): ByteArray {
        // The provider encodes the password as UTF-8, as passwordBytes does for the other engines.
        val spec = PBEKeySpec(password, salt, iterations, length * 8)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    override fun aesGcmSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plaintext)

    override fun aesGcmOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(sealed)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            if (aad.isNotEmpty()) updateAAD(aad)
        }

    override fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }

    override fun p256NewKey(): P256Key {
        val pair = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"), secureRandom)
            generateKeyPair()
        }
        return Key(pair)
    }

    override fun p256CheckPoint(point: ByteArray) {
        toEcPoint(point)
    }

    /** The point [bytes] stands for, once it is found on the curve. */
    private fun toEcPoint(bytes: ByteArray): ECPoint {
        if (bytes.size != POINT || bytes[0] != 4.toByte()) throw GeneralSecurityException("not an uncompressed P-256 point")
        val x = BigInteger(1, bytes.copyOfRange(1, 1 + COORDINATE))
        val y = BigInteger(1, bytes.copyOfRange(1 + COORDINATE, POINT))
        val curve = p256.curve
        val p = (curve.field as ECFieldFp).p
        if (x >= p || y >= p) throw GeneralSecurityException("P-256 coordinate out of range")
        // y² = x³ + ax + b (mod p); the point at infinity has no uncompressed form, so it can't pass.
        val left = y.modPow(BigInteger.TWO, p)
        val right = x.pow(3).add(curve.a.multiply(x)).add(curve.b).mod(p)
        if (left != right) throw GeneralSecurityException("the point is not on P-256")
        return ECPoint(x, y)
    }

    /** A coordinate as exactly 32 big-endian bytes. */
    private fun coordinate(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        return when {
            bytes.size == COORDINATE -> bytes
            bytes.size > COORDINATE -> bytes.copyOfRange(bytes.size - COORDINATE, bytes.size)
            else -> ByteArray(COORDINATE - bytes.size) + bytes
        }
    }

    private class Key(private val pair: KeyPair) : P256Key {
        override val publicPoint: ByteArray =
            (pair.public as ECPublicKey).w.let { byteArrayOf(4) + coordinate(it.affineX) + coordinate(it.affineY) }

        override fun agree(peerPoint: ByteArray): ByteArray {
            val peer = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(toEcPoint(peerPoint), p256))
            return KeyAgreement.getInstance("ECDH").run {
                init(pair.private)
                doPhase(peer, true)
                generateSecret()
            }
        }
    }
}
