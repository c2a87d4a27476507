/*
 * The numbers and ids of the Bluetooth helper's messages: the commands the app sends, the events
 * the helper answers with, the service and characteristic UUIDs, and the 16-byte id encoding that
 * command and event payloads use.
 */
package com.syrenex.sync

import java.nio.ByteBuffer
import java.util.UUID

/** The helper's message numbers and the id encoding of their payloads. */
object BleMessage {
    // Commands to the helper.
    /** Find a phone offering [BleUuids.SERVICE] and connect to it; answered by [CONNECTED]. */
    const val CONNECT = 1
    /** One packet to the phone; answered by [WROTE] or [ERROR]. */
    const val WRITE = 2
    /** Close the phone connection, or stop serving. */
    const val DISCONNECT = 3
    /** Advertise these ids (empty: stop); answered by [ADVERTISING]. */
    const val BEACON = 4
    /** Report these ids when a device advertises them ([PRESENT]). */
    const val WATCH = 5
    /** Connect to the device last seen advertising this watched id. */
    const val CONNECT_TO = 6
    /** Offer this app's GATT service and advertise these ids; a phone that writes is [CONNECTED]. */
    const val SERVE = 7

    // Events from the helper.
    /** Text: "on", "off" or "unsupported" (a platform helper may also say "unauthorized"). */
    const val STATE = 129
    /** Two bytes, big-endian: the largest packet a WRITE may carry. */
    const val CONNECTED = 130
    const val WROTE = 131
    /** One packet from the phone. */
    const val FROM_PHONE = 132
    /** The phone went away. */
    const val GONE = 133
    /** Text: what failed. */
    const val ERROR = 134
    /** Text: this computer's name as the phone sees it. */
    const val SET_MY_NAME = 135
    /** A watched id (16 bytes) and the signal strength (one signed byte). */
    const val PRESENT = 136
    /** Text: how the beacons went ("on", "off", "failed: …"). */
    const val ADVERTISING = 137
    /** Text: a diagnostic note. */
    const val NOTE = 138

    /** The ids one after another, 16 bytes each: the most significant half first, big-endian. */
    fun bytesOf(ids: List<UUID>): ByteArray {
        val buffer = ByteBuffer.allocate(ids.size * 16)
        ids.forEach { buffer.putLong(it.mostSignificantBits).putLong(it.leastSignificantBits) }
        return buffer.array()
    }

    /** The id in the 16 bytes of [bytes] at [offset]. */
    fun idAt(bytes: ByteArray, offset: Int): UUID {
        val buffer = ByteBuffer.wrap(bytes, offset, 16)
        return UUID(buffer.long, buffer.long)
    }
}

/** This app's own Bluetooth ids: the sync service and its two characteristics. */
object BleUuids {
    /** The sync service a phone (or a serving computer) offers. */
    val SERVICE: UUID = UUID.fromString("ba7461d4-bcda-41c1-9d31-2edfbadaf4fa")
    /** Written by the side that connected (the computer, or a phone that came to a serving computer). */
    val TO_PHONE: UUID = UUID.fromString("719144b6-709e-4a3e-87bd-14493efeb8fe")
    /** Notified by the side that offers the service, to the side that connected. */
    val TO_COMPUTER: UUID = UUID.fromString("42589415-52f4-445f-ae01-cac62e1ad010")
}
