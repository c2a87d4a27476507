/*
 * What the sync screen calls, over a Bluetooth helper: whether Bluetooth can be used, pairing and
 * syncing by hand (each holding Bluetooth through the manual lock, which automatic sync yields
 * to), and forgetting a phone.
 */
package com.syrenex.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syrenex.VaultRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The [SyncPlatform] of a computer whose Bluetooth is reached through [bluetooth]'s helper.
 * [manual] is the lock a manual sync holds (shared with automatic sync); [log] hears what the
 * helper notes.
 */
open class HelperSync(
    private val bluetooth: BleHelperStarter,
    override val pairings: PairingStore,
    override val auto: AutoSyncSwitch?,
    private val manual: Mutex?,
    private val log: ((String) -> Unit)?,
) : SyncPlatform {
    private val holding = MutableStateFlow(false)

    /** True while a manual pairing or sync holds Bluetooth; automatic sync stands aside meanwhile. */
    val listening: StateFlow<Boolean> = holding.asStateFlow()

    override suspend fun blocker(): SyncBlocker? = withContext(Dispatchers.IO) {
        val answer = CompletableDeferred<SyncBlocker?>()
        val helper = try {
            bluetooth.start(
                false,
                false,
                { type, payload -> if (type == BleMessage.STATE) answer.complete(blockerOf(payload.decodeToString())) },
                { answer.complete(SyncBlocker.NO_BLUETOOTH) },
            )
        } catch (e: Exception) {
            return@withContext SyncBlocker.NO_BLUETOOTH
        }
        try {
            // "on" answers null, so the wait itself tells an answer from no answer.
            if (withTimeoutOrNull(STATE_MILLIS) { answer.join() } == null) SyncBlocker.NO_BLUETOOTH else answer.await()
        } finally {
            helper.close()
        }
    }

    override suspend fun pair(vault: VaultRepository, confirm: suspend (String) -> Boolean): SyncResult =
        manually(vault) { it.pairAndSync(confirm) }

    override suspend fun syncNow(vault: VaultRepository): SyncResult = manually(vault) { it.sync() }

    override fun forget(id: String) = pairings.remove(id)

    /** Nothing to fix on this platform but to try again: calls [onDone]. */
    @Composable
    override fun rememberFix(onDone: () -> Unit): (SyncBlocker) -> Unit = remember(onDone) { { _ -> onDone() } }

    private suspend fun manually(vault: VaultRepository, job: suspend (SyncClient) -> SyncResult): SyncResult =
        withContext(Dispatchers.IO) {
            holding.value = true
            try {
                (manual ?: Mutex()).withLock {
                    withTimeout(MANUAL_MILLIS) {
                        BluetoothHelperLink.connect(bluetooth, CONNECT_MILLIS, log).use { link ->
                            val client = SyncClient(link, vault, pairings, link.computerName, DeviceKind.COMPUTER)
                            job(client).also { result ->
                                // The phone has all of this computer's changes now.
                                val id = client.pairing?.id
                                if (result is SyncResult.Synced && !result.held && id != null) {
                                    (auto as? ComputerAutoSync.Switch)?.state?.synced(id)
                                }
                            }
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                SyncResult.Failed("the phone took too long")
            } catch (e: java.io.IOException) {
                SyncResult.Failed(e.message ?: e.toString())
            } finally {
                holding.value = false
            }
        }

    private companion object {
        const val STATE_MILLIS = 5_000L
        const val CONNECT_MILLIS = 60_000L
        // Long enough for the user to compare the code on both screens.
        const val MANUAL_MILLIS = 180_000L

        /** What the helper's STATE text means for the sync screen. */
        fun blockerOf(state: String): SyncBlocker? = when (state) {
            "on" -> null
            "off" -> SyncBlocker.BLUETOOTH_OFF
            "unauthorized", "denied" -> SyncBlocker.PERMISSION
            else -> SyncBlocker.NO_BLUETOOTH
        }
    }
}
