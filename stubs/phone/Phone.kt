/*
 * STAND-IN, not part of the app: the phone behind the BlueZ stand-in (BluezPhone.kt, which says
 * how to start it). It keeps its own vault and pairings in its folder and answers the app's sync
 * protocol with the app's own SyncClient as a PHONE, printing what it does ("phone: code 123456"):
 * when the computer connects to it, and when it sees a paired computer's beacon for it and comes
 * to the GATT application that computer serves. It takes commands from the FIFO <folder>/control.
 */
package com.syrenex.stubs

import com.syrenex.JsonFileVaultRepository
import com.syrenex.LoginItem
import com.syrenex.desktop.FilePairingStore
import com.syrenex.desktop.GattCharacteristic
import com.syrenex.desktop.LinuxBle
import com.syrenex.sync.BleUuids
import com.syrenex.sync.DeviceKind
import com.syrenex.sync.Pairing
import com.syrenex.sync.SyncClient
import com.syrenex.sync.SyncInbox
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.matchrules.DBusMatchRuleBuilder
import org.freedesktop.dbus.types.UInt16
import org.freedesktop.dbus.types.Variant

/** The phone: its vault, pairings and syncs, behind [bluez]; its files in [dir]. */
class Phone(private val dir: File, private val bluez: Bluez) {
    val name: String = System.getenv("PHONE_NAME") ?: "Phone"
    private val vault = JsonFileVaultRepository(File(dir, "vault.enc"))
    private val store = FilePairingStore(File(dir, "pairings.json"))
    private val inbox = SyncInbox(File(dir, "sync-inbox"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** One sync at a time: the computer's connection waits for a visit to end. */
    private val busy = Mutex()
    /** No visit before this time (milliseconds): a failed visit is tried again a little later. */
    @Volatile
    private var calm = 0L
    /** Per pairing, the computer beacon last answered: a new one means new changes there. */
    private val answered = ConcurrentHashMap<String, UUID>()
    /** The computer whose GATT application the phone is connected to, and the link to it. */
    @Volatile
    private var server: Pair<String, PacketLink>? = null

    init {
        val password = System.getenv("PHONE_PASSWORD") ?: "phone"
        if (!vault.exists()) vault.create(password).also { println("phone: made a new vault in $dir") }
        else check(vault.unlock(password)) { "the phone's password does not open $dir/vault.enc" }
    }

    /** The service, for a computer that looks for a phone, and each pairing's id, for its computer's watch. */
    fun advertising(): Set<UUID> = setOf(BleUuids.SERVICE) + store.pairings().map { it.phoneBeacon }

    /** The computer connected to the phone and listens: answer it. */
    fun answer(link: PacketLink, who: String) {
        scope.launch { busy.withLock { session(link, who) } }
    }

    private suspend fun session(link: PacketLink, who: String): SyncResult {
        println("phone: the $who connected")
        val result = SyncClient(link, vault, store, name, DeviceKind.PHONE, inbox)
            .pairAndSync { code -> println("phone: code $code"); true }
        println("phone: " + when (result) {
            is SyncResult.Synced -> "synced with ${result.peerName}: changed here ${result.changedHere}, " +
                "changed there ${result.changedThere}, newly paired ${result.newlyPaired}; ${vault.vault.value.logins.size} logins"
            is SyncResult.Failed -> "sync failed: ${result.reason}"
        })
        return result
    }

    /** Looks at the adverts in the air: a paired computer with new changes for this phone is visited. */
    fun lookAround() {
        if (busy.isLocked || System.currentTimeMillis() < calm) return
        for (pairing in store.pairings()) for (flip in listOf(false, true)) {
            val beacon = pairing.computerBeacon(flip)
            if (answered[pairing.id] == beacon) continue
            val ad = bluez.adverts.values.firstOrNull { beacon in it.ids } ?: continue
            val app = bluez.apps.values.firstOrNull { it.owner == ad.owner } ?: continue
            if (!busy.tryLock()) return
            scope.launch {
                val result = runCatching { visit(app, pairing) }.onFailure { println("phone: could not reach ${pairing.peerName}: $it") }
                if (result.getOrNull() is SyncResult.Synced) answered[pairing.id] = beacon else calm = System.currentTimeMillis() + 3000
                busy.unlock()
            }
            return
        }
    }

    /** Connects to the computer's GATT application as its client, and syncs there. */
    private suspend fun visit(app: App, pairing: Pairing): SyncResult {
        println("phone: ${pairing.peerName} has changes for this phone: going to sync")
        val toPhone = bluez.bus.getRemoteObject(app.owner, app.toPhone, GattCharacteristic::class.java)
        val toComputer = bluez.bus.getRemoteObject(app.owner, app.toComputer, GattCharacteristic::class.java)
        // As BlueZ passes them to an application's WriteValue.
        val options = mapOf<String, Variant<*>>("device" to Variant(DBusPath(PHONE_PATH)), "link" to Variant("LE"),
            "mtu" to Variant(UInt16(MTU)), "offset" to Variant(UInt16(0)), "type" to Variant("request"))
        val link = PacketLink(MTU - 3) { toPhone.writeValue(it, options) }
        val rule = DBusMatchRuleBuilder.create().withType(Properties.PropertiesChanged::class.java)
            .withSender(app.owner).withPath(app.toComputer).build()
        val notes = bluez.bus.addSigHandler<Properties.PropertiesChanged>(rule) { signal ->
            LinuxBle.bytesIn(signal.propertiesChanged["Value"]?.value)?.let(link::received)
        }
        server = app.owner to link
        bluez.phoneConnected(true)
        try {
            toComputer.startNotify()
            // A hello first: the computer hears of its client only when it writes.
            link.send(ByteArray(0))
            return session(link, "computer's service")
        } finally {
            server = null
            link.close()
            runCatching { notes.close() }
            runCatching { toComputer.stopNotify() }
            bluez.phoneConnected(false)
        }
    }

    /** The computer [owner] left (null: the radio went off): a visit to it ends. */
    fun serverGone(owner: String?) {
        server?.takeIf { owner == null || it.first == owner }?.second?.close()
    }

    /** Reads commands from the control FIFO, for ever. */
    fun run() {
        val fifo = File(dir, "control")
        // A plain file there (written before the stand-in ran) would be read again and again.
        if (!fifo.exists() || fifo.isFile) {
            fifo.delete()
            ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        }
        while (true) fifo.bufferedReader().useLines { lines -> lines.forEach { runCatching { command(it.trim()) }.onFailure(::println) } }
    }

    private fun command(line: String) {
        val words = line.split(" ", limit = 2)
        when (words[0]) {
            "add" -> {
                vault.upsertLogin(null, LoginItem(words.getOrElse(1) { "phone login" }, "phone", "", "", ""))
                println("phone: added the login \"${words.getOrNull(1)}\"; ${vault.vault.value.logins.size} logins")
            }
            "show" -> println("phone: logins " + vault.vault.value.logins.joinToString { it.name } +
                "; paired with " + store.pairings().joinToString { it.peerName })
            "on", "off" -> bluez.power(words[0] == "on").also { println("phone: the adapter is ${words[0]}") }
            "" -> Unit
            else -> println("phone: unknown command $line")
        }
    }
}

/**
 * The phone's end of a link, in the packet format of the app's BluetoothHelperLink: a frame is cut
 * into packets of at most [size] bytes, the first starting with the frame's length (4 bytes,
 * big-endian); a frame of length 0 is a hello and is dropped. [sendPacket] carries one packet over.
 */
class PacketLink(private val size: Int, private val sendPacket: (ByteArray) -> Unit) : SyncLink {
    private val packets = Channel<ByteArray>(Channel.UNLIMITED)

    fun received(packet: ByteArray) {
        packets.trySend(packet)
    }

    fun close() {
        packets.close(IOException("the link went down"))
    }

    override suspend fun send(frame: ByteArray) {
        val all = ByteBuffer.allocate(4 + frame.size).putInt(frame.size).put(frame).array()
        for (at in all.indices step size) sendPacket(all.copyOfRange(at, minOf(at + size, all.size)))
    }

    override suspend fun receive(): ByteArray {
        while (true) {
            val first = packets.receive()
            val length = ByteBuffer.wrap(first).int
            val frame = ByteArrayOutputStream(length).apply { write(first, 4, first.size - 4) }
            while (frame.size() < length) frame.write(packets.receive())
            if (length > 0) return frame.toByteArray()
        }
    }
}
