/*
 * The screens before the vault opens, as a user drives them: the first run, the master password,
 * and quick unlock by PIN and by biometrics (turned on in Settings, used on the unlock screen).
 */
package com.syrenex.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.runComposeUiTest
import com.syrenex.crypto.Crypto
import com.syrenex.desktop.DesktopQuickUnlock
import com.syrenex.desktop.DeviceKeys
import com.syrenex.desktop.Touched
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** The device's key store, held in memory; every touch succeeds with the same fingerprint set. */
class MemoryKeys : DeviceKeys {
    /**
     * Keys live only in this map, and each harness builds its own MemoryKeys, so nothing carries
     * over between tests.
     */
    private val keys = HashMap<String, ByteArray>()
    /**
     * The random 32 bytes are stored, and a copy is returned. Changes to the returned array do not
     * reach the stored key.
     */
    override fun newKey(name: String) = Crypto.randomBytes(32).also { keys[name] = it }.copyOf()
    override fun key(name: String) = keys[name]?.copyOf()
    override fun delete(name: String) { keys.remove(name) }
    /**
     * Both touch methods report the same constant state as this method, so the biometric state
     * never looks changed between turning it on and unlocking.
     */
    override fun biometricState() = byteArrayOf(7)
    override fun touchNewKey(name: String, reason: String, cancel: String) = Touched(newKey(name), byteArrayOf(7))
    /**
     * The result is null when no key of that name exists, as after delete. Otherwise the touch
     * succeeds without any prompt.
     */
    override fun touchKey(name: String, reason: String, cancel: String) = key(name)?.let { Touched(it, byteArrayOf(7)) }
}

@OptIn(ExperimentalTestApi::class)
class UnlockScreensTest : ScreenTest() {
    @Test
    fun firstRunRefusesEmptyAndMismatchedPasswordsThenMakesTheVault() = runComposeUiTest {
        // There is no made() here, so the folder has no vault and the app opens on the first-run
        // screen.
        val harness = UiHarness(dir)
        show(harness)
        // Pressing Create vault with every field empty must be refused with the empty-password
        // message.
        click("Create vault")
        waitFor("Type a master password.")
        type("Your name", "Kari")
        type("Master password", PASSWORD)
        type("Master password again", "something else")
        click("Create vault")
        waitFor("The two passwords are not the same.")
        // The field is cleared before retyping, because text input is added to what the field
        // already holds.
        onNodeWithText("Master password again").performTextClearance()
        type("Master password again", PASSWORD)
        click("Create vault")
        waitFor("Vault")
        assertTrue(File(dir, "vault.enc").exists())
        assertTrue(runBlocking { harness.settings.onboardingCompleted().first() })
        assertEquals("Kari", runBlocking { harness.settings.userName().first() })
        // Locking and then unlocking the repository shows the vault on disk was made with this
        // password.
        harness.repository.lock()
        assertTrue(harness.repository.unlock(PASSWORD))
    }

    @Test
    fun unlockRefusesAWrongPasswordAndOpensWithTheRightOne() = runComposeUiTest {
        val harness = runBlocking { UiHarness(dir).made() }
        // The vault is locked before showing, so the app opens on the unlock screen, with the
        // onboarding name in the greeting.
        harness.repository.lock()
        show(harness)
        waitFor("Welcome back, Kari.")
        type("Master password", "not it")
        click("Unlock")
        waitFor("That password does not open the vault.")
        // The wrong password leaves the repository locked.
        assertFalse(harness.repository.unlocked.value)
        type("Master password", PASSWORD)
        click("Unlock")
        waitFor("Vault")
    }

    @Test
    fun aPinTurnedOnInSettingsOpensTheVaultAndAWrongOneIsRefused() = runComposeUiTest {
        // The lambda builds a DesktopQuickUnlock over the harness's settings and in-memory keys,
        // so the platform gets a working quick unlock.
        val harness = runBlocking { UiHarness(dir, { DesktopQuickUnlock(dir, it, MemoryKeys()) }).made() }
        val quick = harness.platform.quickUnlock
        show(harness)
        click("Settings")
        click("Unlock with a PIN")
        type("Choose a PIN", "2468")
        click("Save")
        // Saving is asynchronous, so the test waits until the PIN is stored and its length of 4 is
        // in the settings.
        waitUntil(timeoutMillis = 5_000) { quick.hasPin() && runBlocking { harness.settings.pinLength().first() } == 4 }
        click("Back")
        click("Lock")
        // Nothing is submitted after typing. The screen is expected to check the PIN once four
        // digits are in, and its label shows the saved length.
        type("PIN (4 digits)", "1357")
        waitFor("Wrong PIN.")
        type("PIN (4 digits)", "2468")
        waitFor("Vault")
        // Off again: the PIN is gone and no longer offered.
        click("Settings")
        click("Unlock with a PIN")
        // Tapping the entry again turns it off. Both the stored PIN and the enabled flag must then
        // be gone.
        waitUntil(timeoutMillis = 5_000) { !quick.hasPin() && !runBlocking { harness.settings.pinEnabled().first() } }
    }

    @Test
    fun biometricsTurnedOnInSettingsOpenTheVault() = runComposeUiTest {
        val harness = runBlocking { UiHarness(dir, { DesktopQuickUnlock(dir, it, MemoryKeys()) }).made() }
        show(harness)
        click("Settings")
        click("Unlock with biometrics")
        // Turning it on goes through MemoryKeys.touchNewKey, which succeeds at once, so only the
        // stored flag needs a wait.
        waitUntil(timeoutMillis = 5_000) { runBlocking { harness.settings.biometricEnabled().first() } }
        click("Back")
        click("Lock")
        // On the lock screen this label is the unlock button. It uses the key made when biometrics
        // were turned on.
        click("Unlock with biometrics")
        waitFor("Vault")
        assertTrue(harness.repository.unlocked.value)
    }
}
