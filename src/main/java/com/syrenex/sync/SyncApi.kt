/*
 * The shapes sync is built from: the Bluetooth helper a platform starts, the link frames travel
 * over, the pairings kept, the results, and what the sync screen calls.
 */
package com.syrenex.sync

import androidx.compose.runtime.Composable
import com.syrenex.VaultRepository
import kotlinx.coroutines.flow.StateFlow

/** A running Bluetooth helper: commands go in, events come back through the starter's callback. */
interface BleHelper {
    fun command(type: Int, payload: ByteArray)
    val alive: Boolean
    fun close()
}

/** Starts a [BleHelper] on this platform. */
interface BleHelperStarter {
    /** This computer's name when the helper does not say one. */
    val defaultName: String
    val takesNotes: Boolean
    fun start(notes: Boolean, watcher: Boolean, onMessage: (Int, ByteArray) -> Unit, onEnd: () -> Unit): BleHelper
}

/** Whole frames to and from the phone. */
interface SyncLink {
    suspend fun send(frame: ByteArray)
    suspend fun receive(): ByteArray
}

enum class DeviceKind { PHONE, COMPUTER }

sealed class SyncResult {
    data class Synced(
        val peerName: String,
        val changedHere: Int,
        val changedThere: Int,
        val newlyPaired: Boolean,
        val vaultCreated: Boolean,
        val held: Boolean,
    ) : SyncResult()

    data class Failed(val reason: String) : SyncResult()
}

/** The paired devices. */
interface PairingStore {
    fun pairings(): List<Pairing>
    fun add(pairing: Pairing)
    fun remove(id: String)
}

/** Why sync can't run now. */
enum class SyncBlocker { BLUETOOTH_OFF, NO_BLUETOOTH, PERMISSION }

/** Automatic sync, on or off. */
interface AutoSyncSwitch {
    val enabled: StateFlow<Boolean>
    fun set(on: Boolean)
}

/** What the sync screen calls. */
interface SyncPlatform {
    val pairings: PairingStore
    /** The automatic-sync switch, where automatic sync is offered. */
    val auto: AutoSyncSwitch?

    /** What keeps sync from running now, or null; asks the Bluetooth helper. */
    suspend fun blocker(): SyncBlocker?

    /** Pairs with a phone, showing [confirm] the code, then syncs [vault] with it. */
    suspend fun pair(vault: VaultRepository, confirm: suspend (String) -> Boolean): SyncResult

    /** Syncs [vault] with a paired phone. */
    suspend fun syncNow(vault: VaultRepository): SyncResult

    fun forget(id: String)

    /** What to do about a [SyncBlocker], then [onDone]. */
    @Composable
    fun rememberFix(onDone: () -> Unit): (SyncBlocker) -> Unit
}
