/*
 * The Sync screen as a user drives it: the blocker the real DesktopSync reads from its Bluetooth
 * helper and Check again; the paired phones kept in a FilePairingStore, with Forget; and pairing
 * (the code with Confirm or Cancel), Sync now and the automatic-sync switch against a sync whose
 * phone answers at once.
 */
package com.syrenex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.syrenex.VaultRepository
import com.syrenex.desktop.DesktopSync
import com.syrenex.desktop.FilePairingStore
import com.syrenex.sync.AutoSyncSwitch
import com.syrenex.sync.BleHelper
import com.syrenex.sync.BleHelperStarter
import com.syrenex.sync.BleMessage
import com.syrenex.sync.Pairing
import com.syrenex.sync.PairingStore
import com.syrenex.sync.SyncBlocker
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** A Bluetooth helper that only reports the adapter's [state] when started. */
class StateOnlyStarter(var state: String) : BleHelperStarter {
    override val defaultName = "test computer"
    override val takesNotes = false
    /**
     * STATE with the current string is sent synchronously inside start, before the helper is
     * returned. Changing state therefore only affects the next start.
     */
    override fun start(notes: Boolean, watcher: Boolean, onMessage: (Int, ByteArray) -> Unit, onEnd: () -> Unit): BleHelper {
        onMessage(BleMessage.STATE, state.encodeToByteArray())
        return object : BleHelper {
            // The helper ignores commands and never calls onEnd, so the one state message is all
            // it ever reports.
            override fun command(type: Int, payload: ByteArray) = Unit
            override val alive = true
            override fun close() = Unit
        }
    }
}

/** A phone that is always near: it pairs when the code is confirmed and reports fixed changes. */
class NearPhoneSync(override val pairings: PairingStore) : SyncPlatform {
    /**
     * The switch is an in-memory flow. The test reads enabled directly to see that the screen's
     * toggle reached it.
     */
    override val auto = object : AutoSyncSwitch {
        override val enabled = MutableStateFlow(false)
        override fun set(on: Boolean) { enabled.value = on }
    }
    /**
     * There is no blocker, so pairing is offered at once.
     */
    override suspend fun blocker(): SyncBlocker? = null
    override suspend fun pair(vault: VaultRepository, confirm: suspend (String) -> Boolean): SyncResult =
        if (confirm("314159")) {
            pairings.add(Pairing("p2", "Pixel", "a2V5"))
            SyncResult.Synced("Pixel", 1, 0, true, false, false)
        } else {
            SyncResult.Failed("the code was not confirmed")
        }
    /**
     * syncNow reports 0 changed here and 2 there, so its message can be told apart from the
     * pairing one.
     */
    override suspend fun syncNow(vault: VaultRepository) = SyncResult.Synced("Pixel", 0, 2, false, false, false)
    override fun forget(id: String) = pairings.remove(id)
    @Composable
    override fun rememberFix(onDone: () -> Unit): (SyncBlocker) -> Unit = { onDone() }
}

@OptIn(ExperimentalTestApi::class)
class SyncScreenTest : ScreenTest() {
    @Test
    fun showsTheBlockerChecksAgainAndForgetsAPhone() = runComposeUiTest {
        // The store starts with one phone, written to pairings.json in the test folder, so the
        // paired list is not empty when the screen opens.
        val store = FilePairingStore(File(dir, "pairings.json")).apply { add(Pairing("p1", "Galaxy", "a2V5")) }
        val starter = StateOnlyStarter("off")
        // The real DesktopSync sits over the starter and turns its "off" state into the blocker
        // text checked below.
        val harness = runBlocking { UiHarness(dir, sync = DesktopSync(starter, store)).made() }
        show(harness)
        click("Sync")
        waitFor("Bluetooth is off. Turn it on to sync.")
        // Pairing stays disabled while a blocker is shown.
        onNodeWithText("Pair a phone").assertIsNotEnabled()
        // The new state only reaches the sync when the helper is started again. The test relies on
        // Check again for that, and polls until the button is enabled.
        starter.state = "on"
        click("Check again")
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Pair a phone") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Bluetooth is off. Turn it on to sync.").assertDoesNotExist()
        // Forget also removes the phone from the file-backed store, as the assertion below checks.
        click("Forget")
        waitFor("No phone is paired yet.")
        assertTrue(store.pairings().isEmpty())
    }

    @Test
    fun pairsOnlyWhenTheCodeIsConfirmedSyncsAndSwitchesAutomaticSync() = runComposeUiTest {
        val sync = NearPhoneSync(FilePairingStore(File(dir, "pairings.json")))
        val harness = runBlocking { UiHarness(dir, sync = sync).made() }
        show(harness)
        click("Sync")
        click("Pair a phone")
        // Each attempt shows the fixed code. Cancel makes confirm answer false, so the first
        // attempt fails and stores nothing.
        waitFor("314159")
        click("Cancel")
        waitFor("Sync failed: the code was not confirmed")
        click("Pair a phone")
        waitFor("314159")
        click("Confirm")
        waitFor("Synced with Pixel: 1 changed here, 0 changed there.")
        // The paired list now shows the new phone's name.
        waitFor("Pixel")
        click("Sync now")
        waitFor("Synced with Pixel: 0 changed here, 2 changed there.")
        click("Sync automatically")
        // The test polls the switch's flow, not the screen, to confirm that the toggle reached the
        // sync.
        waitUntil(timeoutMillis = 5_000) { sync.auto.enabled.value }
        // Only the confirmed attempt added a pairing. The cancelled one left none.
        assertEquals(listOf("Pixel"), sync.pairings.pairings().map { it.peerName })
    }
}
