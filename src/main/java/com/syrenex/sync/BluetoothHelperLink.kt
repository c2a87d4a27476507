/*
 * A SyncLink over the Bluetooth helper: frames go out as WRITE packets, each waiting for WROTE,
 * and come back as FROM_PHONE packets joined into frames again. The helper's GONE, ERROR and end
 * fail the link; what went wrong is kept in lastProblem.
 */
package com.syrenex.sync

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Whole frames over the helper's packets.
 *
 * The packet format, the same both ways: a frame is cut into packets of at most [packetSize]
 * bytes (the size CONNECTED announced, at least 20). The first packet of a frame starts with the
 * frame's length as 4 bytes, big-endian, followed by as many of the frame's bytes as fit; every
 * further packet carries only the next bytes, until the length is reached. A packet never holds
 * the end of one frame and the start of the next. A frame of length 0 (the 4-byte packet
 * `00 00 00 00`) is a hello: it is dropped on arrival and never returned by [receive]. A phone
 * that connects to a serving computer writes one first, since the helper hears of a client only
 * when it writes. Frames longer than 16 MiB are refused.
 */
class BluetoothHelperLink private constructor(
    defaultName: String,
    private val log: ((String) -> Unit)?,
) : SyncLink, Closeable {
    private var helper: BleHelper? = null
    private var ownsHelper = true

    /** The largest packet the connection takes; 0 until connected. */
    @Volatile
    var packetSize = 0
        private set

    /** This computer's name as the phone sees it: the helper's SET_MY_NAME, else the starter's default. */
    @Volatile
    var computerName = defaultName
        private set

    @Volatile
    var bytesSent = 0L
        private set

    @Volatile
    var bytesReceived = 0L
        private set

    /** Why the link failed, or empty while nothing went wrong. */
    @Volatile
    var lastProblem = ""
        private set

    // Failed: the connection is over. Closed: the owner let it go, and the helper was told.
    @Volatile
    private var failed = false

    @Volatile
    private var closed = false
    private val connected = CompletableDeferred<Int>()
    private val acks = Channel<Unit>(Channel.UNLIMITED)
    private val frames = Channel<ByteArray>(Channel.UNLIMITED)

    // The frame being joined; touched only on the helper's delivery thread.
    private var joining: ByteArrayOutputStream? = null
    private var expected = 0

    /** One event from the helper. */
    internal fun onEvent(type: Int, payload: ByteArray) {
        when (type) {
            BleMessage.STATE -> payload.decodeToString().let { if (it != "on") fail(stateProblem(it)) }
            BleMessage.CONNECTED -> if (payload.size >= 2) {
                packetSize = ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff)
                connected.complete(packetSize)
            }
            BleMessage.WROTE -> acks.trySend(Unit)
            BleMessage.FROM_PHONE -> {
                bytesReceived += payload.size
                join(payload)
            }
            BleMessage.GONE -> fail("the phone went away")
            BleMessage.ERROR -> fail(payload.decodeToString())
            BleMessage.SET_MY_NAME -> payload.decodeToString().takeIf { it.isNotBlank() }?.let { computerName = it }
            BleMessage.NOTE -> log?.invoke("Bluetooth: ${payload.decodeToString()}")
        }
    }

    /** The helper ended. */
    internal fun ended() = fail("the Bluetooth helper ended")

    /** Waits for CONNECTED; throws once [timeoutMillis] pass, or the link fails first. */
    internal suspend fun awaitConnected(timeoutMillis: Long) {
        withTimeoutOrNull(timeoutMillis) { connected.await() }
            ?: run {
                fail("no phone connected within ${timeoutMillis / 1000} s")
                throw IOException(lastProblem)
            }
    }

    override suspend fun send(frame: ByteArray) {
        val helper = helper ?: throw IOException("not connected")
        for (packet in packets(frame, packetSize)) {
            if (failed || closed) throw IOException(lastProblem.ifEmpty { "the link is closed" })
            try {
                helper.command(BleMessage.WRITE, packet)
            } catch (e: IOException) {
                fail(e.message ?: "the Bluetooth helper ended")
                throw IOException(lastProblem)
            }
            // Each write waits for the phone to take it; a helper that never answers fails the link.
            val answer = withTimeoutOrNull(WRITE_MILLIS) { acks.receiveCatching() }
            if (answer == null) fail("no answer to a write")
            if (answer == null || answer.isFailure) throw IOException(lastProblem.ifEmpty { "the link is closed" })
            bytesSent += packet.size
        }
    }

    override suspend fun receive(): ByteArray =
        frames.receiveCatching().getOrNull() ?: throw IOException(lastProblem.ifEmpty { "the link is closed" })

    /** Ends the connection; the helper is closed too when this link started it. */
    override fun close() {
        if (closed) return
        closed = true
        finish()
        val helper = helper ?: return
        // A helper closed here disconnects by itself; a DISCONNECT just before would leave its
        // release of the device to a worker that is already gone.
        if (ownsHelper) helper.close() else runCatching { helper.command(BleMessage.DISCONNECT, ByteArray(0)) }
    }

    private fun join(packet: ByteArray) {
        val frame = joining
        if (frame == null) {
            if (packet.size < 4) return fail("a packet too short to start a frame")
            val length = ByteBuffer.wrap(packet).int
            if (length < 0 || length > MAX_FRAME) return fail("a frame of $length bytes")
            // A hello: nothing to hand on.
            if (length == 0) return
            expected = length
            joining = ByteArrayOutputStream(length).apply { write(packet, 4, packet.size - 4) }
        } else {
            frame.write(packet)
        }
        val now = joining ?: return
        if (now.size() > expected) return fail("a frame longer than it said")
        if (now.size() == expected) {
            joining = null
            frames.trySend(now.toByteArray())
        }
    }

    private fun fail(reason: String) {
        if (failed || closed) return
        lastProblem = reason
        failed = true
        finish()
    }

    private fun finish() {
        val problem = IOException(lastProblem.ifEmpty { "the link is closed" })
        connected.completeExceptionally(problem)
        acks.close(problem)
        frames.close(problem)
    }

    companion object {
        private const val MAX_FRAME = 16 shl 20
        private const val WRITE_MILLIS = 30_000L

        /**
         * Starts the helper from [starter], asks it to connect to a phone offering the sync
         * service, and returns the link once the phone is connected; throws an IOException when
         * none connects within [timeoutMillis] or Bluetooth can't be used. [log] hears the
         * helper's notes.
         */
        suspend fun connect(
            starter: BleHelperStarter,
            timeoutMillis: Long,
            log: ((String) -> Unit)? = null,
        ): BluetoothHelperLink {
            val link = BluetoothHelperLink(starter.defaultName, log)
            val helper = starter.start(starter.takesNotes && log != null, false, link::onEvent, link::ended)
            link.helper = helper
            try {
                helper.command(BleMessage.CONNECT, ByteArray(0))
                link.awaitConnected(timeoutMillis)
            } catch (e: Throwable) {
                link.close()
                throw e
            }
            return link
        }

        /**
         * A link over a [helper] someone else runs and closes (automatic sync): the owner hands
         * it the connection's events through [onEvent]; closing it only disconnects.
         */
        internal fun over(helper: BleHelper, name: String, log: ((String) -> Unit)?): BluetoothHelperLink =
            BluetoothHelperLink(name, log).also {
                it.helper = helper
                it.ownsHelper = false
            }

        /** [frame] as packets of at most [size] bytes, in the format above. */
        internal fun packets(frame: ByteArray, size: Int): List<ByteArray> {
            val room = size.coerceAtLeast(20)
            val first = ByteBuffer.allocate(4 + minOf(frame.size, room - 4))
                .putInt(frame.size).put(frame, 0, minOf(frame.size, room - 4)).array()
            val rest = (room - 4 until frame.size step room).map { frame.copyOfRange(it, minOf(it + room, frame.size)) }
            return listOf(first) + rest
        }

        /** What a helper's STATE other than "on" means for the user. */
        internal fun stateProblem(state: String): String = when (state) {
            "off" -> "Bluetooth is off"
            "unsupported" -> "no Bluetooth here"
            else -> "Bluetooth: $state"
        }
    }
}
