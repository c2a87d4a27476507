/*
 * The computer's automatic sync. While it is switched on, a phone is paired and no manual sync
 * holds Bluetooth, it keeps a Bluetooth helper watching for the paired phones and syncs with one
 * that comes near. When this computer has changes a phone has not had, it beacons that and serves
 * the sync service, so the phone can come and sync too. It notices the vault's own changes, and
 * merges what the phones sent while the vault was locked once it opens.
 */
package com.syrenex.sync

import com.syrenex.VaultData
import com.syrenex.VaultRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Automatic sync with the phones in [store]. [enabled] switches it, [listening] is true while a
 * manual sync holds Bluetooth, and [syncLock] is held during each sync (manual syncs hold it
 * too). [state] keeps what this computer changed for each phone, [inbox] what phones sent while
 * [unlocked] was false. Everything it does goes to [log].
 */
class ComputerAutoSync(
    private val starter: BleHelperStarter,
    private val vaultRepository: VaultRepository,
    private val unlocked: StateFlow<Boolean>,
    private val store: PairingStore,
    private val state: AutoSyncState,
    private val inbox: SyncInbox,
    private val enabled: StateFlow<Boolean>,
    private val scope: CoroutineScope,
    private val syncLock: Mutex,
    private val log: (String) -> Unit,
    private val listening: StateFlow<Boolean> = MutableStateFlow(false),
) {
    /** The automatic-sync switch, kept as "true" or "false" through [read] and [write]. */
    class Switch(
        read: () -> String?,
        private val write: (String) -> Unit,
        /** What this computer changed for each phone; a manual sync clears it too. */
        val state: AutoSyncState,
    ) : AutoSyncSwitch {
        private val on = MutableStateFlow(read() == "true")
        override val enabled: StateFlow<Boolean> = on.asStateFlow()

        override fun set(on: Boolean) {
            write(on.toString())
            this.on.value = on
        }
    }

    /** Starts watching, in [scope]; it ends with the scope. */
    fun start() {
        scope.launch(Dispatchers.IO) { unlocked.collect { if (it) mergeInbox() } }
        scope.launch(Dispatchers.IO) { noticeChanges() }
        scope.launch(Dispatchers.IO) {
            try {
                loop()
            } finally {
                stopHelper()
            }
        }
    }

    // --- what this computer changed -----------------------------------------------

    // Writes of our own (a sync's merge, the inbox) are not changes to tell the phones of.
    private val ownWrites = AtomicInteger()
    @Volatile
    private var lastOwn: VaultData? = null

    private suspend fun noticeChanges() {
        var last: VaultData? = null
        combine(unlocked, vaultRepository.vault) { open, data -> if (open) data else null }.collect { data ->
            val before = last
            last = data
            // Opening the vault is no change; an edit while it is open is.
            if (data == null || before == null || data == before || ownWrites.get() > 0 || data == lastOwn) return@collect
            val ids = store.pairings().map { it.id }
            if (ids.isEmpty()) return@collect
            state.changedHere(ids)
            log("changed here: ${ids.size} phone(s) have something new waiting")
        }
    }

    private suspend fun <T> own(block: suspend () -> T): T {
        ownWrites.incrementAndGet()
        try {
            return block()
        } finally {
            lastOwn = vaultRepository.vault.value
            ownWrites.decrementAndGet()
        }
    }

    private suspend fun mergeInbox() {
        val held = inbox.held()
        if (held.isEmpty()) return
        try {
            val changed = own { inbox.mergeInto(vaultRepository, store) }
            log("vault open: merged what ${held.joinToString { it.peerName }} sent while it was locked, $changed change(s)")
        } catch (e: Exception) {
            log("vault open: could not merge what the phone sent: ${e.message ?: e}")
        }
    }

    // --- the helper ---------------------------------------------------------------

    private sealed class Event {
        class Message(val type: Int, val payload: ByteArray) : Event()
        class Served(val link: BluetoothHelperLink) : Event()
        object Ended : Event()
    }

    private val events = Channel<Event>(Channel.UNLIMITED)
    @Volatile
    private var helper: BleHelper? = null
    // Raised for each helper, so that a helper already let go can't reach the current one's link.
    @Volatile
    private var generation = 0
    @Volatile
    private var link: BluetoothHelperLink? = null
    @Volatile
    private var serving = false
    @Volatile
    private var computerName = starter.defaultName

    // What the helper was last told.
    private var watching: List<UUID>? = null
    private var beaconing: List<UUID>? = null
    private var bluetoothState = ""

    // Per pairing id: when the phone was last seen and last tried, and the phones due a sync.
    private val lastSeen = HashMap<String, Long>()
    private val lastTry = HashMap<String, Long>()
    private val due = HashSet<String>()

    private suspend fun loop() {
        var mode = ""
        while (true) {
            val phones = store.pairings()
            val now = when {
                !enabled.value -> "off"
                listening.value -> "paused: a manual sync holds Bluetooth"
                phones.isEmpty() -> "off: no phone paired"
                else -> "on"
            }
            if (now != mode) {
                mode = now
                log("automatic sync $now")
            }
            if (now != "on") {
                stopHelper()
                delay(TICK_MILLIS)
                continue
            }
            val helper = helper ?: startHelper() ?: run {
                delay(RESTART_MILLIS)
                null
            } ?: continue
            advertise(helper, phones)
            val event = withTimeoutOrNull(TICK_MILLIS) { events.receive() } ?: continue
            handle(event, helper, phones)
        }
    }

    private fun startHelper(): BleHelper? {
        val mine = ++generation
        return try {
            starter.start(starter.takesNotes, true, { type, payload -> onMessage(mine, type, payload) }, {
                if (mine == generation) {
                    link?.ended()
                    events.trySend(Event.Ended)
                }
            }).also {
                helper = it
                log("Bluetooth helper started")
            }
        } catch (e: Exception) {
            log("Bluetooth helper did not start: ${e.message ?: e}")
            null
        }
    }

    private fun stopHelper() {
        val running = helper ?: return
        helper = null
        generation++
        link?.close()
        link = null
        runCatching { running.close() }
        watching = null
        beaconing = null
        serving = false
        bluetoothState = ""
        log("Bluetooth helper stopped")
    }

    /** On the helper's delivery thread: the link's events go to the link, the rest to the loop. */
    private fun onMessage(mine: Int, type: Int, payload: ByteArray) {
        if (mine != generation) return
        if (type == BleMessage.SET_MY_NAME) computerName = payload.decodeToString()
        val current = link
        if (current != null && type in LINK_EVENTS) return current.onEvent(type, payload)
        if (current == null && type == BleMessage.CONNECTED && serving) {
            // A phone came to the service this computer offers.
            val served = BluetoothHelperLink.over(helper ?: return, computerName, log)
            served.onEvent(type, payload)
            link = served
            events.trySend(Event.Served(served))
            return
        }
        events.trySend(Event.Message(type, payload))
    }

    /** Tells the helper what to watch for, beacon and serve, where that changed. */
    private fun advertise(helper: BleHelper, phones: List<Pairing>) {
        val watch = phones.map { it.phoneBeacon }
        if (watch != watching) {
            helper.command(BleMessage.WATCH, BleMessage.bytesOf(watch))
            watching = watch
            log("watching for ${phones.joinToString { it.peerName }}")
        }
        val dirty = phones.filter { state.dirty(it.id) }
        val beacon = dirty.map { it.computerBeacon(state.flip(it.id)) }
        if (beacon != beaconing) {
            helper.command(BleMessage.BEACON, BleMessage.bytesOf(beacon))
            if (beacon.isNotEmpty()) log("beaconing changes for ${dirty.joinToString { it.peerName }}")
            else if (beaconing != null) log("no changes waiting: beacon withdrawn")
            beaconing = beacon
        }
        if (dirty.isNotEmpty() != serving) {
            if (dirty.isNotEmpty()) helper.command(BleMessage.SERVE, BleMessage.bytesOf(listOf(BleUuids.SERVICE)))
            else helper.command(BleMessage.DISCONNECT, ByteArray(0))
            serving = dirty.isNotEmpty()
            log(if (serving) "serving, so that the phone can come and sync" else "serving stopped")
        }
    }

    private suspend fun handle(event: Event, helper: BleHelper, phones: List<Pairing>) {
        when (event) {
            is Event.Ended -> {
                log("Bluetooth helper ended")
                this.helper = null
                generation++
                watching = null
                beaconing = null
                serving = false
                delay(RESTART_MILLIS)
            }
            is Event.Served -> {
                log("a phone came to sync")
                // The link carries the phone's CONNECTED already.
                sync(event.link, null) {}
            }
            is Event.Message -> message(event.type, event.payload, helper, phones)
        }
    }

    private suspend fun message(type: Int, payload: ByteArray, helper: BleHelper, phones: List<Pairing>) {
        val text = { payload.decodeToString() }
        when (type) {
            BleMessage.STATE -> if (text() != bluetoothState) {
                bluetoothState = text()
                log("Bluetooth ${text()}")
            }
            BleMessage.ADVERTISING -> log("beacon: ${text()}")
            BleMessage.ERROR -> log("Bluetooth: ${text()}")
            BleMessage.NOTE -> log("Bluetooth note: ${text()}")
            BleMessage.PRESENT -> if (payload.size >= 16) {
                val phone = phones.find { it.phoneBeacon == BleMessage.idAt(payload, 0) } ?: return
                val now = System.currentTimeMillis()
                val seen = lastSeen.put(phone.id, now)
                if (seen == null || now - seen > AWAY_MILLIS) {
                    due.add(phone.id)
                    log("${phone.peerName} is near" + (if (payload.size > 16) " (signal ${payload[16]} dBm)" else ""))
                }
                val wanted = phone.id in due || state.dirty(phone.id)
                if (wanted && now - (lastTry[phone.id] ?: 0L) > RETRY_MILLIS) {
                    lastTry[phone.id] = now
                    connectTo(helper, phone)
                }
            }
        }
    }

    private suspend fun connectTo(helper: BleHelper, phone: Pairing) {
        // While serving, the helper's writes go to a client, not to a phone it connects to.
        if (serving) {
            helper.command(BleMessage.DISCONNECT, ByteArray(0))
            serving = false
        }
        val outgoing = BluetoothHelperLink.over(helper, computerName, log)
        link = outgoing
        log("connecting to ${phone.peerName}")
        helper.command(BleMessage.CONNECT_TO, BleMessage.bytesOf(listOf(phone.phoneBeacon)))
        sync(outgoing, phone) { outgoing.awaitConnected(CONNECT_MILLIS) }
    }

    /** Syncs over [over] once [connected] returns, holding [syncLock]; then lets the link go. */
    private suspend fun sync(over: BluetoothHelperLink, phone: Pairing?, connected: suspend () -> Unit) {
        var pairing = phone
        val result = try {
            syncLock.withLock {
                own {
                    withTimeout(SYNC_MILLIS) {
                        connected()
                        val client = SyncClient(over, vaultRepository, store, over.computerName, DeviceKind.COMPUTER, inbox)
                        client.sync().also { pairing = client.pairing ?: pairing }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            SyncResult.Failed("timed out")
        } catch (e: java.io.IOException) {
            SyncResult.Failed(e.message ?: e.toString())
        } finally {
            link = null
            over.close()
            // Closing ended any serving too.
            serving = false
        }
        val name = pairing?.peerName ?: "the phone"
        when (result) {
            is SyncResult.Synced -> {
                pairing?.let { due.remove(it.id) }
                // A locked vault sent nothing, so its changes still wait for the phone.
                if (!result.held) pairing?.let { state.synced(it.id) }
                log(
                    "synced with $name: changed here ${result.changedHere}, changed there ${result.changedThere}" +
                        if (result.held) ", held until the vault opens" else "",
                )
            }
            is SyncResult.Failed -> log("sync with $name failed: ${result.reason}")
        }
    }

    private companion object {
        val LINK_EVENTS = setOf(BleMessage.CONNECTED, BleMessage.WROTE, BleMessage.FROM_PHONE, BleMessage.GONE, BleMessage.ERROR)
        const val TICK_MILLIS = 1_000L
        const val RESTART_MILLIS = 10_000L
        // Unseen this long, a phone that shows up again counts as arriving.
        const val AWAY_MILLIS = 60_000L
        const val RETRY_MILLIS = 15_000L
        const val CONNECT_MILLIS = 20_000L
        const val SYNC_MILLIS = 60_000L
    }
}
