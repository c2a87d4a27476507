/*
 * What the vault holds, and the repository that keeps it. The lists the desktop does not edit
 * (cards, IDs, categories) are kept as they came, so that sync carries them on unchanged.
 */
package com.syrenex

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.util.UUID

@Serializable
data class LoginItem(
    val name: String,
    val username: String,
    val password: String,
    val url: String,
    val notes: String,
    val id: String = UUID.randomUUID().toString(),
    val modifiedAt: Long = System.currentTimeMillis(),
)

@Serializable
data class NoteItem(
    val title: String,
    val text: String,
    val id: String = UUID.randomUUID().toString(),
    val modifiedAt: Long = System.currentTimeMillis(),
)

/** An item that was deleted, kept so that sync can carry the deletion over. */
@Serializable
data class Deletion(val id: String, val deletedAt: Long)

@Serializable
data class VaultData(
    val logins: List<LoginItem> = emptyList(),
    /** Kept and synced, not edited on the desktop. */
    val cards: List<JsonObject> = emptyList(),
    /** Kept and synced, not edited on the desktop. */
    val ids: List<JsonObject> = emptyList(),
    val notes: List<NoteItem> = emptyList(),
    /** Kept and synced, not edited on the desktop. */
    val categories: List<JsonObject> = emptyList(),
    val deleted: List<Deletion> = emptyList(),
)

/** The vault: opened with the master password or the key derived from it. */
interface VaultRepository {
    val unlocked: StateFlow<Boolean>
    /** What the open vault holds; empty while locked. */
    val vault: StateFlow<VaultData>

    /** Whether a vault file exists yet. */
    fun exists(): Boolean

    /** Makes a new, empty vault under [password] and opens it. */
    fun create(password: String)

    /** False for a wrong password or no vault. */
    fun unlock(password: String): Boolean

    /** False for a wrong key or no vault. */
    fun unlockWithKey(key: ByteArray): Boolean
    fun lock()

    /** A new login when [id] is null; otherwise it replaces the login with that id. */
    fun upsertLogin(id: String?, item: LoginItem)
    fun upsertNote(id: String?, item: NoteItem)
    fun deleteLogin(id: String)
    fun deleteNote(id: String)

    /** Replaces what the open vault holds with [change] of it, and saves it (sync's merge). */
    fun update(change: (VaultData) -> VaultData)

    /** The open vault as an exchange file: encrypted as vault.enc is, under its master password. */
    fun exportFile(): ByteArray

    /** Merges the items of an exchange file opened with [password]; false for a wrong password. */
    fun importFile(bytes: ByteArray, password: String): Boolean
}
