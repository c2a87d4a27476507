package com.syrenex.desktop

/** Keys held by the device's key store. */
interface DeviceKeys {
    /** Whether biometric keys are available; true unless overridden. */
    val biometrics: Boolean
        get() = true

    /** Creates a key and returns it, or null if unavailable. */
    fun newKey(name: String): ByteArray?

    /** The key named [name], or null if it is unavailable. */
    fun key(name: String): ByteArray?

    fun delete(name: String)

    /** The biometric state; null if unavailable. */
    fun biometricState(): ByteArray?

    /** Creates a key that needs a touch, prompting with [reason]; [cancel] labels the cancel button. */
    fun touchNewKey(name: String, reason: String, cancel: String): Touched?

    /** Reads a key that needs a touch, prompting with [reason]; [cancel] labels the cancel button. */
    fun touchKey(name: String, reason: String, cancel: String): Touched?
}
