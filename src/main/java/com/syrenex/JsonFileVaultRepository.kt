/*
 * The vault as one encrypted file: VaultData as JSON, sealed by VaultCrypto under the master
 * password's key at 600 000 iterations and written owner-only through writePrivately. While the
 * vault is open the derived key, its salt and iteration count stay in memory, so that every change
 * is saved at once and the exchange file can be made without asking for the password again.
 * Nothing is read or written until a call asks for it.
 */
package com.syrenex

import com.syrenex.desktop.writePrivately
import com.syrenex.sync.VaultMerge
import java.io.File
import java.security.GeneralSecurityException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** A [VaultRepository] kept in [file] (vault.enc). */
class JsonFileVaultRepository(private val file: File) : VaultRepository {
    private val _unlocked = MutableStateFlow(false)
    private val _vault = MutableStateFlow(VaultData())

    override val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()
    override val vault: StateFlow<VaultData> = _vault.asStateFlow()

    // What saving needs while the vault is open; null while locked.
    private var key: ByteArray? = null
    private var salt = ByteArray(0)
    private var iterations = ITERATIONS

    override fun exists(): Boolean = file.exists()

    @Synchronized
    override fun create(password: String) {
        val newSalt = VaultCrypto.newSalt()
        val newKey = VaultCrypto.deriveKey(password.toCharArray(), newSalt, ITERATIONS)
        opened(VaultData(), newKey, newSalt, ITERATIONS)
        save()
    }

    @Synchronized
    override fun unlock(password: String): Boolean {
        val blob = readOrNull() ?: return false
        val (fileSalt, fileIterations) = try {
            VaultCrypto.saltAndIterations(blob)
        } catch (_: GeneralSecurityException) {
            return false
        }
        val derived = VaultCrypto.deriveKey(password.toCharArray(), fileSalt, fileIterations)
        return open(blob, derived).also { derived.fill(0) }
    }

    @Synchronized
    override fun unlockWithKey(key: ByteArray): Boolean = readOrNull()?.let { open(it, key) } ?: false

    /** Opens [blob] with [derived]; a wrong key or a damaged file leaves everything as it was. */
    private fun open(blob: ByteArray, derived: ByteArray): Boolean {
        val data = decode(blob, derived) ?: return false
        val (fileSalt, fileIterations) = VaultCrypto.saltAndIterations(blob)
        opened(data, derived.copyOf(), fileSalt, fileIterations)
        return true
    }

    private fun opened(data: VaultData, derived: ByteArray, fileSalt: ByteArray, fileIterations: Int) {
        key?.fill(0)
        key = derived
        salt = fileSalt
        iterations = fileIterations
        VaultSession.opened(derived)
        _vault.value = data
        _unlocked.value = true
    }

    @Synchronized
    override fun lock() {
        key?.fill(0)
        key = null
        VaultSession.closed()
        // Closed before emptied, so that no one sees an open vault with nothing in it.
        _unlocked.value = false
        _vault.value = VaultData()
    }

    override fun upsertLogin(id: String?, item: LoginItem) = update { data ->
        // A change made now is newer than what a phone holds, so sync carries it over.
        val changed = item.copy(id = id ?: item.id, modifiedAt = System.currentTimeMillis())
        data.copy(logins = upserted(data.logins, changed) { it.id })
    }

    override fun upsertNote(id: String?, item: NoteItem) = update { data ->
        val changed = item.copy(id = id ?: item.id, modifiedAt = System.currentTimeMillis())
        data.copy(notes = upserted(data.notes, changed) { it.id })
    }

    override fun deleteLogin(id: String) = update { data ->
        data.copy(logins = data.logins.filterNot { it.id == id }, deleted = deletedNow(data.deleted, id))
    }

    override fun deleteNote(id: String) = update { data ->
        data.copy(notes = data.notes.filterNot { it.id == id }, deleted = deletedNow(data.deleted, id))
    }

    @Synchronized
    override fun update(change: (VaultData) -> VaultData) {
        checkNotNull(key) { "the vault is locked" }
        _vault.value = change(_vault.value)
        save()
    }

    @Synchronized
    override fun exportFile(): ByteArray = encrypted(checkNotNull(key) { "the vault is locked" })

    @Synchronized
    override fun importFile(bytes: ByteArray, password: String): Boolean {
        checkNotNull(key) { "the vault is locked" }
        val (theirSalt, theirIterations) = try {
            VaultCrypto.saltAndIterations(bytes)
        } catch (_: GeneralSecurityException) {
            return false
        }
        val theirKey = VaultCrypto.deriveKey(password.toCharArray(), theirSalt, theirIterations)
        val theirs = decode(bytes, theirKey).also { theirKey.fill(0) } ?: return false
        // One rule for import and sync: the newer copy wins, and deletions are carried.
        update { ours -> VaultMerge.merge(ours, theirs) }
        return true
    }

    private fun save() = writePrivately(file, encrypted(checkNotNull(key)))

    private fun encrypted(derived: ByteArray): ByteArray {
        val vaultKey = VaultCrypto.newVaultKey()
        try {
            return VaultCrypto.encrypt(json.encodeToString(VaultData.serializer(), _vault.value).encodeToByteArray(), derived, vaultKey, salt, iterations)
        } finally {
            vaultKey.fill(0)
        }
    }

    /** The VaultData in [blob], or null for a wrong key or a file that is not a vault. */
    private fun decode(blob: ByteArray, derived: ByteArray): VaultData? =
        try {
            json.decodeFromString(VaultData.serializer(), VaultCrypto.decrypt(blob, derived).decodeToString())
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }

    private fun readOrNull(): ByteArray? = if (file.exists()) file.readBytes() else null

    companion object {
        /** PBKDF2 iterations for a new vault. */
        const val ITERATIONS = 600_000

        // Defaults are written out: a default such as modifiedAt's current time would otherwise be
        // left out and come back as another time.
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        private fun <T> upserted(list: List<T>, item: T, id: (T) -> String): List<T> =
            if (list.any { id(it) == id(item) }) list.map { if (id(it) == id(item)) item else it } else list + item

        private fun deletedNow(deleted: List<Deletion>, id: String): List<Deletion> =
            deleted.filterNot { it.id == id } + Deletion(id, System.currentTimeMillis())
    }
}
