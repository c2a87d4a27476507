/*
 * The key of the vault now open, kept where quick unlock can take a copy to wrap under a PIN. The
 * repository sets it when a vault opens and wipes it when the vault locks.
 */
package com.syrenex

/** The derived key of the open vault. */
object VaultSession {
    @Volatile
    private var key: ByteArray? = null

    /** A copy of the derived key of the vault now open; null while locked. */
    fun keyBytesOrNull(): ByteArray? = key?.copyOf()

    /** The vault opened with [derivedKey]; a copy is kept. */
    internal fun opened(derivedKey: ByteArray) {
        key?.fill(0)
        key = derivedKey.copyOf()
    }

    /** The vault locked: the key is wiped. */
    internal fun closed() {
        key?.fill(0)
        key = null
    }
}
