/*
 * What this computer has changed for each paired phone, kept in a small JSON file so that it
 * outlives the app: whether there is something the phone has not had yet (dirty), and the bit
 * that picks the beacon id (flip), turned over each time new changes begin.
 */
package com.syrenex.sync

import com.syrenex.desktop.writePrivately
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

/** Per phone: changes waiting for it, and the beacon bit. Kept in [file]. */
class AutoSyncState(private val file: File) {

    @Serializable
    private data class Phone(val flip: Boolean = false, val dirty: Boolean = false)

    /** Marks a change made on this computer for each of [pairingIds]. */
    @Synchronized
    fun changedHere(pairingIds: List<String>) = change { phones ->
        pairingIds.forEach { id ->
            val phone = phones[id] ?: Phone()
            // Only the start of new changes turns the bit over: the phone then sees a new beacon.
            if (!phone.dirty) phones[id] = Phone(flip = !phone.flip, dirty = true)
        }
    }

    /** The beacon bit for the phone of [pairingId]. */
    @Synchronized
    fun flip(pairingId: String): Boolean = read()[pairingId]?.flip ?: false

    /** Whether this computer has changes the phone of [pairingId] has not had yet. */
    @Synchronized
    fun dirty(pairingId: String): Boolean = read()[pairingId]?.dirty ?: false

    /** The phone of [pairingId] has had everything: a sync that sent this computer's vault. */
    @Synchronized
    fun synced(pairingId: String) = change { phones ->
        phones[pairingId]?.let { phones[pairingId] = it.copy(dirty = false) }
    }

    private fun change(block: (MutableMap<String, Phone>) -> Unit) {
        val phones = read().toMutableMap()
        val before = phones.toMap()
        block(phones)
        if (phones != before) writePrivately(file, json.encodeToString(map, phones).encodeToByteArray())
    }

    private fun read(): Map<String, Phone> =
        try {
            if (file.exists()) json.decodeFromString(map, file.readText()) else emptyMap()
        } catch (e: Exception) {
            // A damaged file counts as no changes; the next change writes it afresh.
            emptyMap()
        }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        val map = MapSerializer(String.serializer(), Phone.serializer())
    }
}
