/*
 * Runs phone-sync test commands from the command line and records each run in a log file in the
 * data directory. `run` checks that it is in the dev container, opens the log and runs `command`
 * under one overall timeout. `command` builds the vault repository and pairing store from files in
 * that directory, then picks a command from the first argument. `pair` and `sync` open a Bluetooth
 * link, wrap it in `LoggedLink` so every packet is logged, and hand it to `SyncClient`. `auto`
 * runs `ComputerAutoSync` in its own scope for a fixed time. The vault file's size and hash prefix
 * are logged before and after, so changes can be compared.
 */
package com.syrenex.desktop

import com.syrenex.JsonFileVaultRepository
import com.syrenex.LoginItem
import com.syrenex.VaultData
import com.syrenex.crypto.Crypto
import com.syrenex.sync.AutoSyncState
import com.syrenex.sync.BluetoothHelperLink
import com.syrenex.sync.ComputerAutoSync
import com.syrenex.sync.DeviceKind
import com.syrenex.sync.SyncClient
import com.syrenex.sync.SyncInbox
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncResult
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

/**
 * Phone-sync test mode, only in the dev app's container. The first argument
 * picks the command:
 *
 *   `pair`  — connects to the phone over Bluetooth, pairs (always accepting
 *             the code shown here) and syncs once.
 *   `sync`  — syncs with an already-paired phone.
 *   `show`  — prints what the computer vault holds, unlocked with the
 *             password on standard input.
 *   `forget`— forgets every paired phone.
 *   `add <name>` — adds a login to the vault unlocked with the password on
 *             standard input and marks the change for every paired phone.
 *   `login [on|off|old-on|move|status]` — start-at-login.
 *   `auto [seconds]` — runs the computer's automatic sync loop for
 *             [seconds] (default 60), logging what it does.
 *   `auto-open [seconds] [login-name]` — like `auto`, but first unlocks the
 *             vault with the password on standard input and, if a name is
 *             given, adds that login 15 seconds in.
 *
 * The transcript goes to `sync-test.log` in the data directory, and every
 * run is under a timeout.
 */
object SyncTestMode {

    /**
     * Returns the process exit code: 2 outside the container or for an unknown command, 1 for any
     * thrown failure or a timeout, and 0 on success.
     */
    fun run(args: List<String>): Int {
        // Setting this property before any AWT class is used lets the run work without a display.
        System.setProperty("java.awt.headless", "true")
        if (!DevTest.inDevContainer()) {
            println("sync test: only in the dev app's container")
            return 2
        }
        val dir = DataDirectory.resolve()
        val log = TestLog(File(dir, LOG_FILE))
        // A header line with the full arguments separates one run from the next in the shared log.
        log("=== " + args.joinToString(" "))
        // The auto commands get their longest allowed run plus a minute, which is 3,600,000 +
        // 60,000 = 3,660,000 ms. Every other command gets 300,000 ms.
        val limit: Long = if (args.firstOrNull()?.startsWith("auto") == true) {
            AUTO_MAX_SECONDS * 1000 + 60000
        } else {
            300000
        }
        // A `TimeoutCancellationException` from `withTimeout` is also caught by the `Throwable`
        // handler, so a timeout is logged and exits with 1.
        return try {
            runBlocking {
                withTimeout(limit) { command(args, dir, log) }
            }
        } catch (t: Throwable) {
            log("error: $t")
            1
        }
    }

    /**
     * All files are resolved against `dir`. `add`, `show` and `auto-open` each read exactly one
     * line of standard input as the password.
     */
    private suspend fun command(args: List<String>, dir: File, log: TestLog): Int {
        val vaultFile = File(dir, "vault.enc")
        val vaultRepo = JsonFileVaultRepository(vaultFile)
        val pairings = FilePairingStore(File(dir, FilePairingStore.FILE_NAME))
        when (args.firstOrNull()) {
            "forget" -> {
                // Removes each pairing by its id. With no pairings, nothing is removed but the
                // line is still logged.
                pairings.pairings().forEach { pairings.remove(it.id) }
                log("forgot every phone")
                return 0
            }
            "add" -> {
                // A missing or blank name throws, which `run` turns into exit code 1.
                val name = args.getOrNull(1)?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("add needs a name")
                // The block ignores the unlocked data. It only needs the vault open so that
                // `upsertLogin` can write.
                return unlocked(vaultRepo, log) {
                    vaultRepo.upsertLogin(
                        null,
                        LoginItem(name, "sync-test", "", "", ""),
                    )
                    // Mark the change as made here for every paired phone.
                    AutoSyncState(File(dir, "sync-state.json"))
                        .changedHere(pairings.pairings().map { it.id })
                    // Hashing the vault file after the write shows the new encrypted contents in
                    // the log.
                    log("added the login \"$name\"; vault now ${describe(vaultFile)}")
                }
            }
            "show" -> return unlocked(vaultRepo, log) { data ->
                log(
                    "logins ${data.logins.size}, cards ${data.cards.size}, " +
                        "IDs ${data.ids.size}, notes ${data.notes.size}, " +
                        "categories ${data.categories.size}, deletions kept ${data.deleted.size}",
                )
                // Lists up to three logins with the latest `modifiedAt` first. With no logins, the
                // list after the colon is empty.
                log(
                    "newest logins: " + data.logins.sortedByDescending { it.modifiedAt }
                        .take(3).joinToString { it.name },
                )
            }
            "login" -> {
                // `login on` / `login off` / `login status` / `login old-on`
                // / `login move` — start-at-login, driven from the command line.
                val action = args.getOrNull(1) ?: "status"
                // Every start-at-login action here works on this single fixed identifier.
                val identifier = "com.syrenex.dev"
                val outcome = when (action) {
                    "on" -> StartAtLogin.set(true, identifier)
                    "off" -> StartAtLogin.set(false, identifier)
                    "old-on" -> StartAtLogin.set(true, identifier, true)
                    "move" -> StartAtLogin.moveToTheNewAgent(true, identifier).toString()
                    else -> StartAtLogin.status(identifier)
                }
                // Both statuses are read after the action, so the log shows the state it left
                // behind. The extra `true` selects the form logged as "old".
                val old = StartAtLogin.status(identifier, true)
                val new = StartAtLogin.status(identifier)
                log("login item: $outcome; now old: $old, new: $new")
                return 0
            }
            "pair", "sync" -> {
                // A null starter means Bluetooth can't be used here, so the command fails with
                // exit code 1.
                val starter = bluetoothStarter()
                    ?: throw IllegalStateException("no Bluetooth helper here")
                log("vault before: ${describe(vaultFile)}; ${pairings.pairings().size} phone(s) paired")
                log("looking for the phone")
                // `nanoTime` is used for elapsed times because it is not affected by wall-clock
                // changes.
                val startNanos = System.nanoTime()
                BluetoothHelperLink.connect(starter, 150000L).use { link ->
                    log("connected in ${millisSince(startNanos)} ms, ${link.packetSize}-byte packets")
                    // The link's `computerName` serves as this device's id in the sync.
                    val client = SyncClient(
                        link = LoggedLink(link, log),
                        vaultRepository = vaultRepo,
                        store = pairings,
                        deviceId = link.computerName,
                        kind = DeviceKind.COMPUTER,
                    )
                    val syncStart = System.nanoTime()
                    // Indexing `args[0]` is safe because this branch is reached only when the
                    // first argument is `pair` or `sync`.
                    val result = if (args[0] == "pair") {
                        // The callback always returns true, so any code is accepted on this side.
                        // Only the confirmation on the phone can stop the pairing.
                        client.pairAndSync { code ->
                            log("code $code: accepted here, confirm it on the phone")
                            true
                        }
                    } else {
                        client.sync()
                    }
                    log("${describe(result)} in ${millisSince(syncStart)} ms; " +
                            "sent ${link.bytesSent} B, received ${link.bytesReceived} B")
                    // An empty `lastProblem` means the link has nothing to report, so the line is
                    // skipped.
                    if (link.lastProblem.isNotEmpty()) log("link: ${link.lastProblem}")
                    log("vault after: ${describe(vaultFile)}; ${pairings.pairings().size} phone(s) paired")
                    // Only a `Synced` result gives exit code 0. A `Failed` result gives 1.
                    return if (result is SyncResult.Synced) 0 else 1
                }
            }
            "auto", "auto-open" -> {
                // The duration is held to the range 5 to 3600 seconds. For example, "2" becomes 5,
                // "9999" becomes 3600, and a missing or non-numeric value gives 60.
                val seconds = args.getOrNull(1)?.toLongOrNull()?.coerceIn(5, AUTO_MAX_SECONDS) ?: 60L
                val starter = bluetoothStarter()
                    ?: throw IllegalStateException("no Bluetooth helper here")
                if (args[0] == "auto-open") {
                    val password = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8)).readLine()
                        ?: throw IllegalStateException("no password on standard input")
                    // A wrong password stops the command before the sync loop ever starts.
                    if (!vaultRepo.unlock(password)) {
                        log("wrong password, or no vault")
                        return 1
                    }
                }
                // This is the same state file that `add` marks, so a login added by `add` shows up
                // as dirty for each phone in the lines below.
                val state = AutoSyncState(File(dir, "sync-state.json"))
                val inbox = SyncInbox(File(dir, SyncInbox.DIR_NAME))
                // Logs whether the vault is unlocked, since `auto` runs the loop without unlocking
                // it.
                log("vault before: ${describe(vaultFile)}; kept from the phone: ${inbox.held().size}; unlocked ${vaultRepo.unlocked.value}")
                pairings.pairings().forEach { pairing ->
                    log("phone ${pairing.peerName}: this computer sends flip ${state.flip(pairing.id)}, dirty ${state.dirty(pairing.id)}")
                }
                // The login name is used only by `auto-open`. For plain `auto` a third argument is
                // ignored.
                val addName = args.getOrNull(2)?.takeIf { args[0] == "auto-open" && it.isNotBlank() }
                coroutineScope {
                    // The `SupervisorJob` has no parent, so a failure inside the loop does not
                    // cancel this command. The loop stops only through the explicit `cancel` at
                    // the end of the run.
                    val loopScope = CoroutineScope(coroutineContext + SupervisorJob())
                    // Auto-sync stays switched on for the whole run.
                    val enabled = MutableStateFlow(true)
                    val loop = ComputerAutoSync(
                        starter = starter,
                        vaultRepository = vaultRepo,
                        unlocked = vaultRepo.unlocked,
                        store = pairings,
                        state = state,
                        inbox = inbox,
                        enabled = enabled,
                        scope = loopScope,
                        syncLock = Mutex(),
                        log = { message -> log(message) },
                    )
                    loop.start()
                    if (addName != null) {
                        delay(15000)
                        vaultRepo.upsertLogin(
                            null,
                            LoginItem(addName, "sync-test", "", "", ""),
                        )
                        log("added the login \"$addName\"")
                        // Waits out the rest of the run, but at least 5 seconds. For 60 seconds
                        // that is 15 + 45; for 10 seconds it is 15 + 5 = 20 in total.
                        delay(((seconds - 15).coerceAtLeast(5)) * 1000)
                    } else {
                        delay(seconds * 1000)
                    }
                    loopScope.cancel()
                }
                log("vault after: ${describe(vaultFile)}; kept from the phone: ${inbox.held().size}")
                // The vault contents can be read only while it is unlocked, and it is locked again
                // before returning.
                if (vaultRepo.unlocked.value) {
                    val data = vaultRepo.vault.value
                    log(
                        "logins ${data.logins.size}; newest: " +
                            data.logins.sortedByDescending { it.modifiedAt }.take(3).joinToString { it.name },
                    )
                    vaultRepo.lock()
                }
                return 0
            }
            else -> {
                log("unknown command")
                return 2
            }
        }
    }

    /** Runs [block] with the vault unlocked under the stdin password, locking afterwards. */
    private fun unlocked(vaultRepo: JsonFileVaultRepository, log: TestLog, block: (VaultData) -> Unit): Int {
        // A null line means standard input ended with no password, which `run` turns into exit
        // code 1.
        val password = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8)).readLine()
            ?: throw IllegalStateException("no password on standard input")
        if (!vaultRepo.unlock(password)) {
            log("wrong password, or no vault")
            return 1
        }
        // The `finally` relocks the vault even if the block throws. The exception then reaches
        // `run`, which returns 1.
        try {
            block(vaultRepo.vault.value)
        } finally {
            vaultRepo.lock()
        }
        return 0
    }

    private fun describe(result: SyncResult): String = when (result) {
        is SyncResult.Synced -> "synced with ${result.peerName}: changed here ${result.changedHere}, " +
            "changed there ${result.changedThere}, newly paired ${result.newlyPaired}, " +
            "vault created ${result.vaultCreated}, held ${result.held}"
        is SyncResult.Failed -> "failed: ${result.reason}"
    }

    private fun describe(file: File): String {
        if (!file.exists()) return "none"
        // Each hash byte becomes two hex digits, giving 64 characters, and the first 16 of them
        // are kept.
        val digest = Crypto.sha256(file.readBytes()).joinToString("") { "%02x".format(it) }
        return "${file.length()} B, sha256 ${digest.take(16)}"
    }

    /**
     * Uses integer division, so 2,500,000 ns becomes 2 ms.
     */
    private fun millisSince(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000

    /** Wraps a [SyncLink] so every packet in and out lands in the transcript. */
    private class LoggedLink(
        private val link: SyncLink,
        private val log: TestLog,
    ) : SyncLink {
        /**
         * The packet is logged only once the inner send returns. A failure is logged and rethrown,
         * so `SyncClient` sees the same exception it would without the wrapper.
         */
        override suspend fun send(frame: ByteArray) {
            try {
                link.send(frame)
                log("sent ${frame.size} B")
            } catch (e: Exception) {
                log("send failed: $e")
                throw e
            }
        }

        override suspend fun receive(): ByteArray {
            return try {
                // Logs the size of each frame the inner link returns, before handing it on
                // unchanged.
                link.receive().also { log("received ${it.size} B") }
            } catch (e: Exception) {
                log("receive failed: $e")
                throw e
            }
        }
    }

    private const val LOG_FILE = "sync-test.log"
    /**
     * Caps the `auto` duration, and `run` uses it to size the timeout for the auto commands.
     */
    private const val AUTO_MAX_SECONDS = 3600L
}
