/*
 * Stands in for the Bluetooth helper in the sync tests: its packets reach a phone that runs the
 * app's own SyncClient as a PHONE, so the link, the protocol and the auto-sync loop under test
 * talk to the real other end. Events are delivered in order on their own thread, as LinuxBle does.
 */
package com.syrenex.sync

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class FakeBluetooth(
    private val packetSize: Int = 20,
    private val state: String = "on",
    /** What the phone does once the computer connects to it (or it comes to the served computer). */
    private val phone: suspend (SyncLink) -> SyncResult,
) : BleHelperStarter {
    override val defaultName = "PC"
    override val takesNotes = false

    /** Every command the helper got, with its payload. */
    val commands = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
    val phoneResult = CompletableDeferred<SyncResult>()
    /** Alters a frame the phone receives, by its number (from 0). */
    var tamper: (Int, ByteArray) -> ByteArray = { _, frame -> frame }
    /** The phone leaves after receiving this many frames. */
    var leaveAfter = Int.MAX_VALUE

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val delivery = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private lateinit var emit: (Int, ByteArray) -> Unit

    override fun start(notes: Boolean, watcher: Boolean, onMessage: (Int, ByteArray) -> Unit, onEnd: () -> Unit): BleHelper {
        emit = { type, payload -> delivery.execute { onMessage(type, payload) } }
        emit(BleMessage.SET_MY_NAME, "Desk".encodeToByteArray())
        emit(BleMessage.STATE, state.encodeToByteArray())
        return object : BleHelper {
            override val alive = true
            override fun close() = delivery.execute(onEnd)
            override fun command(type: Int, payload: ByteArray) {
                commands.add(type to payload)
                when (type) {
                    BleMessage.CONNECT, BleMessage.CONNECT_TO -> connectPhone()
                    BleMessage.WRITE -> end.received(payload)
                }
            }
        }
    }

    /** Reports [payload] as if a watched device advertised it. */
    fun present(payload: ByteArray) = emit(BleMessage.PRESENT, payload)

    private lateinit var end: PhoneEnd

    private fun connectPhone() {
        end = PhoneEnd()
        emit(BleMessage.CONNECTED, byteArrayOf((packetSize shr 8).toByte(), packetSize.toByte()))
        scope.launch {
            phoneResult.complete(phone(end))
            // Done, the phone disconnects.
            emit(BleMessage.GONE, ByteArray(0))
        }
    }

    /** The phone's end: the far side of BluetoothHelperLink's packets. */
    private inner class PhoneEnd : SyncLink {
        private val packets = Channel<ByteArray>(Channel.UNLIMITED)
        private var frames = 0

        // A write is answered as the phone takes it, before the phone acts on it.
        fun received(packet: ByteArray) {
            emit(BleMessage.WROTE, ByteArray(0))
            packets.trySend(packet)
        }

        override suspend fun send(frame: ByteArray) =
            BluetoothHelperLink.packets(frame, packetSize).forEach { emit(BleMessage.FROM_PHONE, it) }

        override suspend fun receive(): ByteArray {
            if (frames == leaveAfter) {
                emit(BleMessage.GONE, ByteArray(0))
                throw IOException("the phone left")
            }
            val first = packets.receive()
            val length = ByteBuffer.wrap(first).int
            val frame = ByteArrayOutputStream().apply { write(first, 4, first.size - 4) }
            while (frame.size() < length) frame.write(packets.receive())
            return tamper(frames++, frame.toByteArray())
        }
    }
}
