/*
 * Persists sync pairings as JSON in one file, rereading it on every call and rewriting it whole on
 * each change. The synchronized methods serialize these read-modify-write cycles within one
 * instance.
 */
package com.syrenex.desktop

import com.syrenex.sync.Pairing
import com.syrenex.sync.PairingStore
import com.syrenex.sync.PairingsJson
import java.io.File

/** Keeps sync pairings in [file], written owner-only. */
class FilePairingStore(private val file: File) : PairingStore {
    @Synchronized override fun pairings(): List<Pairing> = read()

    @Synchronized
    override fun add(pairing: Pairing) {
        // Replaces any pairing with the same id, appending the new one at the end.
        write(read().filterNot { it.id == pairing.id } + pairing)
    }

    @Synchronized override fun remove(id: String) = write(read().filterNot { it.id == id })

    private fun read(): List<Pairing> =
        if (!file.exists()) emptyList()
        else try {
            PairingsJson.read(file.readText())
        } catch (e: Exception) {
            emptyList()
        }

    private fun write(pairings: List<Pairing>) =
        writePrivately(file, PairingsJson.write(pairings).encodeToByteArray())

    companion object {
        const val FILE_NAME = "sync-pairings.json"
    }
}
