/*
 * The vault file as the app uses it: made with a master password, opened with it and no other,
 * locked, kept across restarts, never readable on disk; an altered file and the exchange file.
 */
package com.syrenex

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VaultTest {
    @TempDir
    lateinit var dir: File

    private val file get() = File(dir, "vault.enc")

    @Test
    fun `a vault opens with its password only, locks, and keeps what was added`() {
        val repo = JsonFileVaultRepository(file)
        assertFalse(file.exists(), "constructing writes nothing")
        assertFalse(repo.unlock("master"), "no vault yet")

        repo.create("master")
        repo.upsertLogin(null, LoginItem("Mail", "ann", "pa55word-xyz", "https://mail.example", ""))
        repo.upsertNote(null, NoteItem("Door", "code 1234-plain"))
        val saved = file.readBytes().toString(Charsets.ISO_8859_1)
        listOf("Mail", "ann", "pa55word-xyz", "Door", "1234-plain", "logins").forEach { assertFalse(it in saved, it) }

        repo.lock()
        assertFalse(repo.unlocked.value)
        assertEquals(VaultData(), repo.vault.value)
        assertNull(VaultSession.keyBytesOrNull())

        // A restart: a new repository on the same file.
        val again = JsonFileVaultRepository(file)
        val before = file.readBytes()
        assertFalse(again.unlock("Master"))
        assertFalse(again.unlocked.value)
        assertTrue(before.contentEquals(file.readBytes()), "a wrong password changes nothing")
        assertTrue(again.unlock("master"))
        assertEquals(listOf("Mail"), again.vault.value.logins.map { it.name })
        assertEquals("code 1234-plain", again.vault.value.notes.single().text)

        // The session's key is what quick unlock wraps, and it opens the vault by itself.
        val key = VaultSession.keyBytesOrNull()!!
        again.lock()
        assertTrue(again.unlockWithKey(key))
        assertFalse(JsonFileVaultRepository(file).unlockWithKey(ByteArray(32)))
    }

    @Test
    fun `an altered vault file does not open`() {
        JsonFileVaultRepository(file).create("master")
        val bytes = file.readBytes()
        bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        assertFalse(JsonFileVaultRepository(file).unlock("master"))
    }

    @Test
    fun `a deletion is kept for sync, and an imported file merges by id and time`() {
        val repo = JsonFileVaultRepository(file)
        repo.create("master")
        repo.upsertLogin(null, LoginItem("Old", "", "", "", ""))
        val old = repo.vault.value.logins.single()
        repo.upsertLogin(null, LoginItem("Gone", "", "", "", ""))
        val gone = repo.vault.value.logins.last()
        val older = repo.exportFile()
        repo.deleteLogin(gone.id)
        assertEquals(listOf(gone.id), repo.vault.value.deleted.map { it.id })

        val other = JsonFileVaultRepository(File(dir, "other.enc"))
        other.create("theirs")
        other.upsertLogin(old.id, old.copy(name = "Renamed"))
        other.upsertLogin(null, LoginItem("New", "", "", "", ""))
        val exchange = other.exportFile()

        assertFalse(repo.importFile(exchange, "master"))
        assertTrue(repo.importFile(exchange, "theirs"))
        assertEquals(setOf("Renamed", "New"), repo.vault.value.logins.map { it.name }.toSet())
        // An older export that still holds the deleted login leaves it deleted, after a restart too.
        assertTrue(repo.importFile(older, "master"))
        assertEquals(setOf("Renamed", "New"), repo.vault.value.logins.map { it.name }.toSet())
        repo.lock()
        assertTrue(repo.unlock("master"))
        assertEquals(setOf("Renamed", "New"), repo.vault.value.logins.map { it.name }.toSet())
    }
}
