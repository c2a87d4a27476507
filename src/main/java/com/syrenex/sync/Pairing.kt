/*
 * A paired device as both sides keep it after pairing: the pairing's id, what the other side
 * calls itself, and the key they agreed on. The Bluetooth ids each side shows the other are
 * derived from that key, and the pairings are stored as a JSON list.
 */
package com.syrenex.sync

import com.syrenex.crypto.Crypto
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.Base64
import java.util.UUID

/**
 * One paired device. [key] is the 32-byte key both sides derived while pairing, in base64;
 * every frame of a later sync is sealed under a key made from it.
 */
@Serializable
data class Pairing(
    /** Chosen by the computer when pairing; the same on both sides. */
    val id: String,
    /** The other side's device name, as it said it while pairing. */
    val peerName: String,
    /** The shared key, base64. */
    val key: String,
) {
    /** The shared key's bytes. */
    fun keyBytes(): ByteArray = Base64.getDecoder().decode(key)

    /** What the phone advertises while it is about, so that its computer can find it (WATCH). */
    val phoneBeacon: UUID get() = derivedId("phone")

    /**
     * What the computer advertises (BEACON) while it has changes for the phone. The id changes
     * with [flip], so that each new change is a UUID the phone has not seen before.
     */
    fun computerBeacon(flip: Boolean): UUID = derivedId(if (flip) "computer-1" else "computer-0")

    // From the key, so that only the two paired devices can tell whose the advert is.
    private fun derivedId(label: String): UUID =
        BleMessage.idAt(Crypto.sha256(keyBytes() + label.encodeToByteArray()), 0)
}

/** The pairings as JSON text: a list of [Pairing] objects. */
object PairingsJson {
    private val json = Json { ignoreUnknownKeys = true }
    private val list = ListSerializer(Pairing.serializer())

    fun read(text: String): List<Pairing> = json.decodeFromString(list, text)

    fun write(pairings: List<Pairing>): String = json.encodeToString(list, pairings)
}
