/*
 * The PIN as UnlockTestMode and the screens use it: wrapped from the open vault's key, it opens
 * the vault through unlockWithKey; a wrong PIN is refused, and the fifth wrong one in a row turns
 * the PIN off. The device keys are kept in memory in place of the Secret Service.
 */
package com.syrenex.desktop

import com.syrenex.JsonFileVaultRepository
import com.syrenex.VaultSession
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each test builds its own settings, DesktopQuickUnlock and vault in a new temporary directory,
 * with the in-memory keys below.
 */
class QuickUnlockTest {
    @TempDir
    lateinit var dir: File

    /**
     * The in-memory DeviceKeys: newKey returns the same 32 bytes, 0 to 31, each time. key hands
     * out a copy, so a caller that changes or wipes the array leaves the kept key unchanged.
     */
    private val keys = object : DeviceKeys {
        val kept = mutableMapOf<String, ByteArray>()
        override val biometrics = false
        override fun newKey(name: String) = ByteArray(32) { it.toByte() }.also { kept[name] = it.copyOf() }
        override fun key(name: String) = kept[name]?.copyOf()
        override fun delete(name: String) {
            kept.remove(name)
        }
        override fun biometricState(): ByteArray? = null
        // No biometrics, so both touch prompts return null.
        override fun touchNewKey(name: String, reason: String, cancel: String): Touched? = null
        override fun touchKey(name: String, reason: String, cancel: String): Touched? = null
    }

    @Test
    fun `the right PIN opens the vault, and the fifth wrong one turns the PIN off`() {
        val settingsFile = File(dir, "settings.properties")
        val settings = FileSettings(settingsFile)
        val quick = DesktopQuickUnlock(dir, settings, keys)
        val vault = JsonFileVaultRepository(File(dir, "vault.enc"))
        vault.create("master")
        // create left the vault open, so the session's key bytes are the key that the PIN wraps.
        quick.enablePin("2468".toCharArray(), VaultSession.keyBytesOrNull()!!)
        // The setting is switched on apart from enablePin, so the test can watch it turn off.
        runBlocking { settings.setPinEnabled(true, 4) }
        // Locked, so the only way back in is the key unwrapped with the PIN.
        vault.lock()

        assertTrue(vault.unlockWithKey(quick.unwrapWithPin("2468".toCharArray())!!))
        vault.lock()

        // Four wrong PINs in a row are each refused, yet the PIN stays on.
        repeat(4) { assertNull(quick.unwrapWithPin("1357".toCharArray())) }
        assertTrue(quick.hasPin())
        assertTrue(runBlocking { settings.pinEnabled().first() })
        // The fifth wrong PIN deletes the wrapped blob and turns the setting off, both in memory
        // and in the settings file.
        assertNull(quick.unwrapWithPin("1357".toCharArray()))
        assertFalse(quick.hasPin())
        assertFalse(File(dir, DesktopQuickUnlock.PIN_BLOB).exists())
        assertFalse(runBlocking { settings.pinEnabled().first() })
        assertTrue("quick_pin_enabled=false" in settingsFile.readText())
        // With the PIN off, even the right PIN returns nothing, and the vault stays locked.
        assertNull(quick.unwrapWithPin("2468".toCharArray()))
        assertFalse(vault.unlocked.value)
    }

    @Test
    fun `an opened vault resets the count of wrong PINs`() {
        val settings = FileSettings(File(dir, "settings.properties"))
        val quick = DesktopQuickUnlock(dir, settings, keys)
        val vault = JsonFileVaultRepository(File(dir, "vault.enc"))
        vault.create("master")
        quick.enablePin("2468".toCharArray(), VaultSession.keyBytesOrNull()!!)
        vault.lock()
        repeat(4) { quick.unwrapWithPin("0000".toCharArray()) }
        // As Main joins them: the vault's unlocked flow collected into the reset.
        runBlocking {
            val resets = launch { vault.unlocked.collect(QuickUnlockResetCollector(quick)) }
            // runBlocking has one thread, so this yield lets the collector start before the
            // unlock, and the next yield lets it handle the new value before it is cancelled.
            yield()
            vault.unlock("master")
            yield()
            resets.cancel()
        }
        // After the reset, one more wrong PIN is refused but leaves the PIN on, since the count
        // starts again from zero.
        assertNull(quick.unwrapWithPin("0000".toCharArray()))
        assertTrue(quick.hasPin())
        // The right PIN still unwraps the 32-byte key.
        assertEquals(32, quick.unwrapWithPin("2468".toCharArray())?.size)
    }
}
