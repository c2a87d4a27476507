/*
 * Sync end to end: a computer and a phone, each with a real vault and pairing store, pair and
 * sync through BluetoothHelperLink over a stand-in helper; then the merge rules, and the ways a
 * sync must fail: a refused code, an altered frame, a phone that leaves, Bluetooth off.
 */
package com.syrenex.sync

import com.syrenex.Deletion
import com.syrenex.JsonFileVaultRepository
import com.syrenex.LoginItem
import com.syrenex.VaultData
import com.syrenex.desktop.FilePairingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each test pairs over its own FakeBluetooth, whose phone side runs SyncClient as a PHONE against
 * the phone's vault.
 */
class SyncTest {
    @TempDir
    lateinit var dir: File

    /**
     * One device, with a vault under the password "pw" holding the given logins, a pairing store
     * and an inbox. The client is named "Phone" or "Desk" by its kind.
     */
    private inner class Side(name: String, vararg logins: String) {
        val vault = JsonFileVaultRepository(File(dir, "$name.enc")).apply {
            create("pw")
            logins.forEach { upsertLogin(null, LoginItem(it, "u", "p", "", "")) }
        }
        val store = FilePairingStore(File(dir, "$name-pairings.json"))
        val inbox = SyncInbox(File(dir, "$name-inbox"))
        fun names() = vault.vault.value.logins.map { it.name }.toSet()
        fun client(link: SyncLink, kind: DeviceKind) = SyncClient(link, vault, store, if (kind == DeviceKind.PHONE) "Phone" else "Desk", kind, inbox)
    }

    /**
     * Lazy, because the temporary directory is injected only after construction, and these files
     * must be made inside it.
     */
    private val computer by lazy { Side("computer", "mail") }
    private val phone by lazy { Side("phone", "bank") }

    /** The computer's side of one session over [bluetooth]. */
    private fun computerRun(bluetooth: FakeBluetooth, job: suspend (SyncClient) -> SyncResult): SyncResult = runBlocking {
        // Connects through the fake helper with a 5-second limit, runs the computer's job, and
        // closes the link afterwards. The whole session must finish within 20 seconds.
        withTimeout(20_000) { BluetoothHelperLink.connect(bluetooth, 5_000).use { job(computer.client(it, DeviceKind.COMPUTER)) } }
    }

    /**
     * Waits up to 20 seconds for the phone's side to finish.
     */
    private fun phoneResult(bluetooth: FakeBluetooth) = runBlocking { withTimeout(20_000) { bluetooth.phoneResult.await() } }

    /**
     * Pairs both sides with the code accepted on each, for tests that start from an existing
     * pairing.
     */
    private fun pair() {
        val bluetooth = FakeBluetooth { phone.client(it, DeviceKind.PHONE).pairAndSync { true } }
        assertTrue(computerRun(bluetooth) { it.pairAndSync { true } } is SyncResult.Synced)
    }

    @Test
    fun `pairing shows both sides one code, keeps the pairing, and sync carries logins both ways`() {
        var phoneCode = ""
        var computerCode = ""
        val bluetooth = FakeBluetooth { phone.client(it, DeviceKind.PHONE).pairAndSync { code -> phoneCode = code; true } }
        val result = computerRun(bluetooth) { it.pairAndSync { code -> computerCode = code; true } }

        // The first counts are changes here and there: the computer gained bank and the phone
        // gained mail.
        assertEquals(SyncResult.Synced("Phone", 1, 1, newlyPaired = true, vaultCreated = false, held = false), result)
        assertEquals(SyncResult.Synced("Desk", 1, 1, newlyPaired = true, vaultCreated = false, held = false), phoneResult(bluetooth))
        // The code is six digits, and the phone showed the same one.
        assertTrue(computerCode.matches(Regex("\\d{6}")))
        assertEquals(computerCode, phoneCode)
        val (ours, theirs) = computer.store.pairings().single() to phone.store.pairings().single()
        // Both stores hold one pairing with the same id and key.
        assertEquals(ours.id to ours.key, theirs.id to theirs.key)
        assertEquals(setOf("mail", "bank"), computer.names())
        assertEquals(setOf("mail", "bank"), phone.names())
        // Every packet fitted the size the helper announced.
        val writes = bluetooth.commands.filter { it.first == BleMessage.WRITE }.map { it.second }
        // 20 bytes is the fake helper's default packet size, and more than 10 writes shows that
        // frames were split into packets.
        assertTrue(writes.size > 10 && writes.all { it.size <= 20 })

        phone.vault.upsertLogin(null, LoginItem("shop", "u", "p", "", ""))
        val later = FakeBluetooth { phone.client(it, DeviceKind.PHONE).sync() }
        // Only sync this time, with no code, on the stored pairing: the computer gained shop and
        // the phone gained nothing.
        assertEquals(SyncResult.Synced("Phone", 1, 0, false, false, false), computerRun(later) { it.sync() })
        assertEquals(setOf("mail", "bank", "shop"), computer.names())
    }

    @Test
    fun `a locked computer holds what the phone sent and merges it once open`() {
        pair()
        phone.vault.upsertLogin(null, LoginItem("shop", "u", "p", "", ""))
        computer.vault.lock()
        val bluetooth = FakeBluetooth { phone.client(it, DeviceKind.PHONE).sync() }
        // A locked computer merges nothing, so both counts are 0, and the phone's data is held in
        // the inbox.
        assertEquals(SyncResult.Synced("Phone", 0, 0, false, false, held = true), computerRun(bluetooth) { it.sync() })
        assertEquals(listOf("Phone"), computer.inbox.held().map { it.peerName })

        assertTrue(computer.vault.unlock("pw"))
        // One login is merged from the held data, and the inbox is then empty.
        assertEquals(1, computer.inbox.mergeInto(computer.vault, computer.store))
        assertEquals(setOf("mail", "bank", "shop"), computer.names())
        assertTrue(computer.inbox.held().isEmpty())
    }

    @Test
    fun `merge rules - newer wins, a deletion after the last change is carried, the result is the same either way`() {
        // Traced: a is newer in theirs, so new wins. b last changed at 100 and was deleted at 150,
        // so it goes. c was deleted at 250 but changed at 300, so it stays. Card x goes from 5 to
        // 9, so theirs wins.
        val old = LoginItem("old", "u", "p", "", "", id = "a", modifiedAt = 100)
        val new = old.copy(name = "new", modifiedAt = 200)
        val gone = LoginItem("gone", "u", "p", "", "", id = "b", modifiedAt = 100)
        val revived = LoginItem("revived", "u", "p", "", "", id = "c", modifiedAt = 300)
        val card = { id: String, at: Long -> buildJsonObject { put("id", JsonPrimitive(id)); put("modifiedAt", JsonPrimitive(at)) } }
        val mine = VaultData(logins = listOf(old, gone), cards = listOf(card("x", 5)))
        val theirs = VaultData(
            logins = listOf(new, revived),
            cards = listOf(card("x", 9)),
            deleted = listOf(Deletion("b", 150), Deletion("c", 250)),
        )

        val merged = VaultMerge.merge(mine, theirs)
        assertEquals(listOf(new, revived), merged.logins)
        assertEquals(listOf(card("x", 9)), merged.cards)
        assertEquals(setOf("b", "c"), merged.deleted.map { it.id }.toSet())
        // Merging the other way round gives the same logins.
        assertEquals(merged.logins.toSet(), VaultMerge.merge(theirs, mine).logins.toSet())
        // mine differs from the merge in four entries: a renamed, b removed, c added and card x
        // replaced.
        assertEquals(4, VaultMerge.changes(mine, merged))
    }

    @Test
    fun `a code refused on the phone pairs neither side`() {
        val bluetooth = FakeBluetooth { phone.client(it, DeviceKind.PHONE).pairAndSync { false } }
        val result = computerRun(bluetooth) { it.pairAndSync { true } }
        // Pairing fails with this reason, and the phone's side fails too.
        assertEquals(SyncResult.Failed("the code was not confirmed on the phone"), result)
        assertTrue(phoneResult(bluetooth) is SyncResult.Failed)
        // Neither store keeps a pairing, and the phone's vault is unchanged.
        assertTrue(computer.store.pairings().isEmpty() && phone.store.pairings().isEmpty())
        assertEquals(setOf("bank"), phone.names())
    }

    @Test
    fun `an altered frame fails the sync and changes nothing`() {
        pair()
        phone.vault.upsertLogin(null, LoginItem("shop", "u", "p", "", ""))
        val bluetooth = FakeBluetooth { phone.client(it, DeviceKind.PHONE).sync() }
        // Frame 1 is the computer's sealed vault.
        bluetooth.tamper = { n, frame -> if (n == 1) frame.also { it[20] = (it[20] + 1).toByte() } else frame }
        assertTrue(computerRun(bluetooth) { it.sync() } is SyncResult.Failed)
        val failed = phoneResult(bluetooth) as SyncResult.Failed
        assertTrue("did not open" in failed.reason, failed.reason)
        assertEquals(setOf("mail", "bank"), computer.names())
    }

    @Test
    fun `a phone that leaves mid-sync fails it cleanly`() {
        pair()
        phone.vault.upsertLogin(null, LoginItem("shop", "u", "p", "", ""))
        val bluetooth = FakeBluetooth { phone.client(it, DeviceKind.PHONE).sync() }
        // The phone takes frame 0, then at its next receive reports GONE and throws.
        bluetooth.leaveAfter = 1
        var problem = ""
        val result = runBlocking {
            // The link is used directly, so lastProblem is read before use closes it.
            BluetoothHelperLink.connect(bluetooth, 5_000).use { link ->
                computer.client(link, DeviceKind.COMPUTER).sync().also { problem = link.lastProblem }
            }
        }
        assertEquals(SyncResult.Failed("the phone went away"), result)
        assertEquals("the phone went away", problem)
        assertEquals(setOf("mail", "bank"), computer.names())
    }

    @Test
    fun `with Bluetooth off the link fails and the sync screen is told why`() {
        // The helper reports its state as "off", so connect throws before the phone's lambda could
        // run.
        val bluetooth = FakeBluetooth(state = "off") { SyncResult.Failed("no phone") }
        val failure = assertThrows<IOException> { runBlocking { BluetoothHelperLink.connect(bluetooth, 5_000) } }
        assertEquals("Bluetooth is off", failure.message)
        // The sync screen's check reports Bluetooth off as the reason.
        val sync = HelperSync(bluetooth, computer.store, null, null, null)
        assertEquals(SyncBlocker.BLUETOOTH_OFF, runBlocking { sync.blocker() })
    }

    @Test
    fun `automatic sync beacons and serves a change, and syncs when the phone comes near`() {
        pair()
        val state = AutoSyncState(File(dir, "sync-state.json"))
        val log = CopyOnWriteArrayList<String>()
        val bluetooth = FakeBluetooth { phone.client(it, DeviceKind.PHONE).sync() }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val pairing = computer.store.pairings().single()
        // The loop runs in the test's scope, which the finally block cancels even when an
        // assertion fails.
        ComputerAutoSync(
            starter = bluetooth, vaultRepository = computer.vault, unlocked = computer.vault.unlocked,
            store = computer.store, state = state, inbox = computer.inbox, enabled = MutableStateFlow(true),
            scope = scope, syncLock = Mutex(), log = { log.add(it) },
        ).start()
        try {
            // True if any command of this type was sent with exactly these UUIDs encoded as its
            // payload.
            fun sent(type: Int, vararg ids: java.util.UUID) =
                bluetooth.commands.any { it.first == type && it.second.contentEquals(BleMessage.bytesOf(ids.toList())) }
            // Once started, the computer watches for the phone's beacon.
            eventually { sent(BleMessage.WATCH, pairing.phoneBeacon) }

            computer.vault.upsertLogin(null, LoginItem("new", "u", "p", "", ""))
            // A local change marks the pairing dirty and starts a beacon derived from state.flip.
            eventually { state.dirty(pairing.id) && sent(BleMessage.BEACON, pairing.computerBeacon(state.flip(pairing.id))) }
            eventually { sent(BleMessage.SERVE, BleUuids.SERVICE) }

            // The phone's beacon reported as present, followed by one extra byte, leads the
            // computer to connect and sync.
            bluetooth.present(BleMessage.bytesOf(listOf(pairing.phoneBeacon)) + byteArrayOf(-50))
            assertTrue(phoneResult(bluetooth) is SyncResult.Synced)
            // A finished sync clears the dirty mark, and the new login has reached the phone.
            eventually { !state.dirty(pairing.id) }
            assertTrue("new" in phone.names())
            assertTrue(sent(BleMessage.CONNECT_TO, pairing.phoneBeacon))
            eventually { log.any { it.startsWith("synced with Phone: changed here 0, changed there 1") } }
        } finally {
            scope.cancel()
        }
    }

    /**
     * Polls every 50 ms, and after 15 seconds withTimeout throws and fails the test.
     */
    private fun eventually(check: () -> Boolean) = runBlocking {
        withTimeout(15_000) { while (!check()) delay(50) }
    }
}
