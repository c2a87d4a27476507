/*
 * Stands in for QuickUnlock on desktop. Every capability check answers false, the PIN and
 * biometric setters and clearers do nothing, and unwrapping with a PIN yields null.
 */
package com.syrenex.desktop

import com.syrenex.BiometricTexts
import com.syrenex.QuickUnlock

/** Quick unlock (PIN, biometrics) is not available on the desktop side. */
internal object NoQuickUnlock : QuickUnlock {
    override val supported = false
    override fun biometricAvailable(): Boolean = false
    override fun canPrompt(): Boolean = false
    override fun hasPin(): Boolean = false
    override fun enablePin(pin: CharArray, masterKey: ByteArray) {}
    override fun unwrapWithPin(pin: CharArray): ByteArray? = null
    override fun clearPin() {}
    override fun hasBiometric(): Boolean = false
    override fun clearBiometric() {}
    override fun promptBiometricEnable(texts: BiometricTexts, masterKey: ByteArray, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Enabling reports failure at once, so a caller waiting on one of the two callbacks still
        // gets an answer.
        onFailure()
    }
    /**
     * Unlock returns false and calls neither callback.
     */
    override fun promptBiometricUnlock(texts: BiometricTexts, onSuccess: (ByteArray) -> Unit, onFailure: () -> Unit): Boolean = false
}
