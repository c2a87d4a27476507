/*
 * What a phone sent while this side's vault was locked. It cannot be merged without the vault's
 * key, so it waits in a directory, one file per pairing, sealed under that pairing's key (never
 * in the clear), until the vault opens and it is merged.
 */
package com.syrenex.sync

import com.syrenex.VaultData
import com.syrenex.VaultRepository
import com.syrenex.crypto.Crypto
import com.syrenex.desktop.writePrivately
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.util.Base64

/** The phones' data held in [dir] while the vault is locked. */
class SyncInbox(private val dir: File) {

    /** One phone's held data, as kept on disk: [sealed] is IV and AES-GCM output, base64. */
    @Serializable
    data class Held(val pairingId: String, val peerName: String, val receivedAt: Long, val sealed: String)

    /** What is held, one entry per phone, oldest first. */
    @Synchronized
    fun held(): List<Held> =
        (dir.listFiles { file -> file.name.endsWith(SUFFIX) } ?: emptyArray())
            .mapNotNull { runCatching { json.decodeFromString(Held.serializer(), it.readText()) }.getOrNull() }
            .sortedBy { it.receivedAt }

    /** Keeps [data] from the phone of [pairing], in place of anything held from it before. */
    @Synchronized
    fun hold(pairing: Pairing, data: VaultData) {
        val iv = Crypto.randomBytes(12)
        val plain = json.encodeToString(VaultData.serializer(), data).encodeToByteArray()
        val sealed = iv + Crypto.aesGcmSeal(pairing.keyBytes(), iv, plain)
        val held = Held(pairing.id, pairing.peerName, System.currentTimeMillis(), Base64.getEncoder().encodeToString(sealed))
        writePrivately(fileOf(pairing.id), json.encodeToString(Held.serializer(), held).encodeToByteArray())
    }

    /**
     * Merges everything held into the open [vault] and lets it go; returns how many items
     * changed. Data from a phone no longer paired can't be opened and is dropped.
     */
    @Synchronized
    fun mergeInto(vault: VaultRepository, store: PairingStore): Int {
        check(vault.unlocked.value) { "the vault is locked" }
        var changed = 0
        held().forEach { held ->
            val pairing = store.pairings().find { it.id == held.pairingId }
            if (pairing != null) {
                val sealed = Base64.getDecoder().decode(held.sealed)
                val plain = Crypto.aesGcmOpen(pairing.keyBytes(), sealed.copyOf(12), sealed.copyOfRange(12, sealed.size))
                val theirs = json.decodeFromString(VaultData.serializer(), plain.decodeToString())
                vault.update { mine ->
                    VaultMerge.merge(mine, theirs).also { changed += VaultMerge.changes(mine, it) }
                }
            }
            fileOf(held.pairingId).delete()
        }
        return changed
    }

    private fun fileOf(pairingId: String) = File(dir, pairingId.filter { it.isLetterOrDigit() || it == '-' } + SUFFIX)

    companion object {
        /** The inbox's directory name in the app's data directory. */
        const val DIR_NAME = "sync-inbox"
        private const val SUFFIX = ".json"
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
