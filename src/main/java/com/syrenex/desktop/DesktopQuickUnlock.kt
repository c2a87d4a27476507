/*
 * Keeps the vault's master key on disk sealed with AES-GCM so that a PIN or a fingerprint can
 * reopen it. The PIN path seals the key twice: the inner layer uses a key derived from the PIN,
 * and the outer layer uses a device key from DeviceKeys. Wrong PINs are counted in a separate
 * file, and the fifth one turns PIN unlock off. The fingerprint path seals the key under a key
 * that the key store releases only after a touch, and stores the key store's biometric state
 * beside it so a changed fingerprint set drops the setup. Prompts run through inBackground and
 * answer through onUi, and the prompting flag allows one prompt at a time.
 */
package com.syrenex.desktop

import com.syrenex.BiometricTexts
import com.syrenex.QuickUnlock
import com.syrenex.VaultCrypto
import com.syrenex.crypto.Crypto

import java.awt.EventQueue
import java.io.File
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

/**
 * The desktop's quick unlock, built on [QuickUnlock].
 *
 * A PIN seals the master key twice: once under a key derived from the PIN, once more under a
 * device key kept in the platform's key store. **Touch ID** seals it under a key that the key
 * store hands out only after a fingerprint.
 */
class DesktopQuickUnlock(
    dir: File,
    private val settings: FileSettings,
    private val keys: DeviceKeys,
    /** How biometric work leaves the thread it was asked on — see [promptBiometricUnlock]. */
    private val inBackground: (() -> Unit) -> Unit = { work -> thread(name = "adytum-touch-id", isDaemon = true) { work() } },
    /** Where the result lands — on the desktop, the UI thread. */
    private val onUi: (() -> Unit) -> Unit = { work -> EventQueue.invokeLater { work() } },
) : QuickUnlock {

    // The existence of this file alone is what hasPin reports, whatever its contents.
    private val pinFile = File(dir, PIN_BLOB)

    // Holds the count of wrong PINs since the last success as decimal text; a missing or
    // unreadable file counts as zero.
    private val failuresFile = File(dir, PIN_FAILURES)

    // Written by bioBlob and read back by parseBioBlob.
    private val bioFile = File(dir, BIO_BLOB)

    // The first prompt to start sets this flag and clears it in its finally block, so an enable or
    // unlock call made while a prompt is showing does nothing.
    private val prompting = AtomicBoolean(false)

    // The last biometric state read from the key store, trusted for STATE_KEPT_NANOS.
    @Volatile
    private var stateChecked = false

    // A null value means the key store reported no biometric state, which biometricAvailable reads
    // as unavailable.
    @Volatile
    private var lastState: ByteArray? = null

    // Holds the System.nanoTime of the last read, which biometricState measures against
    // STATE_KEPT_NANOS.
    @Volatile
    private var checkedAt = 0L

    override fun hasPin(): Boolean = pinFile.exists()

    // Clears the old PIN, its failure count and its device key first, so if the key store yields
    // no new key the method returns with no PIN set at all.
    override fun enablePin(pin: CharArray, masterKey: ByteArray) {
        clearPin()
        val salt = VaultCrypto.newSalt()
        // The salt is new on every enable, so the same PIN derives a different key each time.
        val pinKey = VaultCrypto.deriveKey(pin, salt, PIN_ITERATIONS)
        val deviceKey = keys.newKey(PIN_KEY)
        try {
            if (deviceKey == null) {
                System.err.println("Adytum: the Keychain kept no PIN key")
                return
            }
            // The order matters because unwrapWithPin removes the outer layer with the device key
            // before it derives the PIN key, so neither the file nor the key store alone can
            // recover the master key.
            val (innerIv, inner) = seal(pinKey, masterKey)
            val (outerIv, outer) = seal(deviceKey, inner)
            // [salt][inner iv][outer iv][outer ciphertext+tag]
            writePrivately(pinFile, salt + innerIv + outerIv + outer)
        } finally {
            pinKey.fill(0)
            deviceKey?.fill(0)
        }
    }

    // Returns null for a missing or short blob, a locked-out PIN, an absent device key, or a wrong
    // PIN; only a wrong PIN adds to the failure count.
    override fun unwrapWithPin(pin: CharArray): ByteArray? {
        val data = readOrNull(pinFile) ?: return null
        if (data.size <= PIN_HEADER) return null
        if (failures() >= MAX_PIN_ATTEMPTS) {
            turnPinOff()
            return null
        }
        val deviceKey = keys.key(PIN_KEY) ?: return null
        val inner = try {
            // The outer IV occupies bytes 28 to 40, after the 16-byte salt and the 12-byte inner
            // IV.
            open(deviceKey, data.copyOfRange(SALT + IV, PIN_HEADER), data.copyOfRange(PIN_HEADER, data.size))
        } finally {
            deviceKey.fill(0)
        } ?: return null
        // The slow PIN derivation runs only after the device key has opened the outer layer.
        val pinKey = VaultCrypto.deriveKey(pin, data.copyOfRange(0, SALT), PIN_ITERATIONS)
        val masterKey = try {
            open(pinKey, data.copyOfRange(SALT, SALT + IV), inner)
        } finally {
            pinKey.fill(0)
        }
        if (masterKey != null) {
            failuresFile.delete()
        } else {
            // For example, with 4 failures recorded, a fifth wrong PIN makes count 5, and that
            // turns the PIN off instead of writing 5.
            val count = failures() + 1
            if (count >= MAX_PIN_ATTEMPTS) {
                turnPinOff()
            } else {
                writePrivately(failuresFile, count.toString().encodeToByteArray())
            }
        }
        return masterKey
    }

    override fun clearPin() {
        pinFile.delete()
        failuresFile.delete()
        keys.delete(PIN_KEY)
    }

    // Clears the count without touching the PIN blob or its device key.
    fun resetFailures() {
        failuresFile.delete()
    }

    private fun failures(): Int =
        readOrNull(failuresFile)?.decodeToString()?.trim()?.toIntOrNull() ?: 0

    private fun turnPinOff() {
        clearPin()
        settings.turnOffPin()
    }

    // Synchronized so that concurrent callers see a single, consistent refresh of the three
    // volatile fields.
    @Synchronized
    private fun biometricState(fresh: Boolean = false): ByteArray? {
        val now = System.nanoTime()
        // Rereads the state when forced, when it has never been read, or when the last read is
        // more than 30 seconds old (30_000_000_000 ns).
        if (fresh || !stateChecked || now - checkedAt > STATE_KEPT_NANOS) {
            lastState = keys.biometricState()
            checkedAt = now
            stateChecked = true
        }
        return lastState
    }

    override val biometricSupported: Boolean
        get() = keys.biometrics

    override fun biometricAvailable(): Boolean = biometricState() != null

    override fun canPrompt(): Boolean = true

    override fun hasBiometric(): Boolean = bioFile.exists()

    override fun clearBiometric() {
        bioFile.delete()
        keys.delete(BIO_KEY)
    }

    override fun promptBiometricEnable(
        texts: BiometricTexts, masterKey: ByteArray, onSuccess: () -> Unit, onFailure: () -> Unit,
    ) {
        // If a prompt is already showing, the call returns and neither callback ever runs.
        if (!prompting.compareAndSet(false, true)) return
        // The background work runs later and wipes this copy when it finishes, so the caller's
        // array is never zeroed here.
        val copy = masterKey.copyOf()
        // The prompt blocks until it is answered, so it runs in the background.
        inBackground {
            val written = try {
                val touched = keys.touchNewKey(BIO_KEY, texts.reason, texts.negativeButton)
                if (touched == null) {
                    false
                } else {
                    try {
                        val (iv, sealed) = seal(touched.key, copy)
                        // Stores the state the key store returned with the new key, which later
                        // unlocks compare against.
                        writePrivately(bioFile, bioBlob(touched.state, iv, sealed))
                    } finally {
                        touched.key.fill(0)
                    }
                    true
                }
            } catch (_: Exception) {
                false
            } finally {
                copy.fill(0)
                prompting.set(false)
            }
            // Either callback runs on the UI thread only after the prompting flag has been
            // cleared.
            onUi { if (written) onSuccess() else onFailure() }
        }
    }

    // Returns false when there is nothing to prompt for; returns true when a prompt starts or one
    // is already showing, in which case only the running prompt's callbacks fire.
    override fun promptBiometricUnlock(
        texts: BiometricTexts, onSuccess: (ByteArray) -> Unit, onFailure: () -> Unit,
    ): Boolean {
        val blob = readOrNull(bioFile)?.let { parseBioBlob(it) }
            ?: return false
        // A fresh query: the cache must not hide a changed fingerprint set.
        val now = biometricState(fresh = true) ?: return false
        if (changed(blob.state, now)) {
            forgetTouchId()
            return false
        }
        if (!prompting.compareAndSet(false, true)) return true

        // The prompt blocks until it is answered, so it runs in the background.
        inBackground {
            val key = try {
                // Reading the key asks for the fingerprint.
                val touched = keys.touchKey(BIO_KEY, texts.reason, texts.negativeButton)
                if (touched != null) {
                    try {
                        // The fingerprints may have changed since the fresh query above.
                        if (changed(blob.state, touched.state)) {
                            forgetTouchId()
                            null
                        } else {
                            open(touched.key, blob.iv, blob.sealed)
                        }
                    } finally {
                        touched.key.fill(0)
                    }
                } else {
                    null
                }
            } catch (_: Exception) {
                // A failed touch leaves the gate intact: the fingerprint can come back.
                null
            } finally {
                prompting.set(false)
            }
            // The opened master key reaches onSuccess on the UI thread.
            onUi { if (key != null) onSuccess(key) else onFailure() }
        }
        return true
    }

    // An empty kept state means none was recorded, so nothing can be compared.
    private fun changed(kept: ByteArray, now: ByteArray) = kept.isNotEmpty() && !kept.contentEquals(now)

    /** The fingerprints changed since the key was sealed, so Touch ID is turned off. */
    private fun forgetTouchId() {
        // Clears the setting as well so the UI stops offering fingerprint unlock.
        clearBiometric()
        settings.turnOffBiometric()
    }

    // [version][state length, 2 bytes][state][iv][ciphertext+tag]: every part is fixed-size but
    // the state's own, which is why its length leads.
    private fun bioBlob(state: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray =
        byteArrayOf(BIO_VERSION, (state.size shr 8).toByte(), state.size.toByte()) + state + iv + sealed

    private fun parseBioBlob(data: ByteArray): BioBlob? {
        if (data.size < 3 || data[0] != BIO_VERSION) return null
        // For example, length bytes 0 and 4 give stateEnd 7, so the IV covers bytes 7 to 19.
        val stateEnd = 3 + ((data[1].toInt() and 0xff) shl 8 or (data[2].toInt() and 0xff))
        // The blob needs ciphertext beyond the 16-byte tag; otherwise it yields null and
        // promptBiometricUnlock returns false.
        if (data.size <= stateEnd + IV + TAG) return null
        return BioBlob(
            data.copyOfRange(3, stateEnd),
            data.copyOfRange(stateEnd, stateEnd + IV),
            data.copyOfRange(stateEnd + IV, data.size),
        )
    }

    // Uses a fresh random 12-byte IV on every seal and returns it alongside the ciphertext, since
    // both must be stored.
    private fun seal(key: ByteArray, plain: ByteArray): Pair<ByteArray, ByteArray> {
        val iv = Crypto.randomBytes(IV)
        return iv to Crypto.aesGcmSeal(key, iv, plain)
    }

    // Turns a failed authentication, from a wrong key or altered bytes, into null so callers treat
    // it as an ordinary failure.
    private fun open(key: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray? =
        try {
            Crypto.aesGcmOpen(key, iv, sealed)
        } catch (_: GeneralSecurityException) {
            null
        }

    // A file that cannot be read also yields null.
    private fun readOrNull(file: File): ByteArray? =
        runCatching { if (file.exists()) file.readBytes() else null }.getOrNull()

    private class BioBlob(val state: ByteArray, val iv: ByteArray, val sealed: ByteArray)

    companion object {
        const val PIN_BLOB = "quick_pin.blob"
        const val PIN_FAILURES = "quick_pin.failures"
        const val BIO_BLOB = "quick_bio.blob"
        const val MAX_PIN_ATTEMPTS = 5

        private const val PIN_KEY = "pin"
        private const val BIO_KEY = "touch-id"
        private const val PIN_ITERATIONS = 100000
        private const val SALT = 16
        private const val IV = 12
        private const val TAG = 16

        // Salt and both IVs lead the PIN blob.
        private const val PIN_HEADER = 40

        private const val BIO_VERSION: Byte = 1

        /** How long a biometric state read stays trusted. */
        private const val STATE_KEPT_NANOS = 30_000_000_000L
    }
}

/*
 * Picks this platform's DeviceKeys and builds quick unlock on them, so when no key store is
 * reachable the caller gets null and quick unlock is absent.
 */
/** Quick unlock for this machine, wherever there is a place to keep its key. */
fun desktopQuickUnlock(dataDir: File, settings: FileSettings): DesktopQuickUnlock? =
    deviceKeys()?.let { DesktopQuickUnlock(dataDir, settings, it) }

/**
 * The device keys of this platform, or null when this machine has none.
 *
 * Linux answers to the Secret Service on the session bus; elsewhere the key helper keeps them.
 */
fun deviceKeys(): DeviceKeys? {
    // A missing user.home property falls back to an empty string.
    val app = KeyHelper.serviceFor(System.getProperty("user.home") ?: "")
    if (isLinux()) {
        // Linux with no session bus, or with no secrets service on it, yields null.
        val bus = LinuxBus.session() ?: return null
        if (!LinuxBus.available(bus, SecretServiceKeys.SECRETS)) return null
        return SecretServiceKeys(LinuxBus::session, app)
    }
    return KeyHelper.helper()?.let { helper -> KeyHelper(helper, app) }
}
