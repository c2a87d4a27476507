/*
 * The open vault as a user drives it: adding, changing and deleting logins and notes, the
 * generator with the saved options, copying, the modified time, leaving an editor by the back key,
 * and Lock.
 */
package com.syrenex.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.runComposeUiTest
import com.syrenex.PasswordOptions
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalTestApi::class)
class VaultScreenTest : ScreenTest() {
    @Test
    fun addsAGeneratedLoginCopiesItChangesItAndShowsWhenItChanged() = runComposeUiTest {
        val harness = runBlocking { UiHarness(dir).made() }
        // The options are stored before the screen opens, so Generate must use length 24 without
        // symbols.
        runBlocking { harness.settings.setPasswordOptions(PasswordOptions(length = 24, symbols = false)) }
        show(harness)
        click("New login")
        type("Name", "Mail")
        type("Username", "kari@example.org")
        click("Generate")
        click("Save")
        waitFor("Mail")
        val login = harness.repository.vault.value.logins.single()
        assertEquals(24, login.password.length)
        // A password of only letters and digits shows that the symbols option was honoured. The
        // password itself is the failure message.
        assertTrue(login.password.all(Char::isLetterOrDigit), login.password)
        val platform = harness.platform
        // The expected time text uses the platform's own English pattern: the skeleton with H for
        // a 24-hour clock, or j otherwise, applied to the login's modifiedAt.
        val pattern = platform.bestDateTimePattern(Locale.ENGLISH, if (platform.is24HourClock) "yMMMdHm" else "yMMMdjm")
        // This guards that the pattern holds minutes and a year, so a date-only pattern cannot
        // pass by accident.
        assertTrue(pattern.contains('m') && pattern.contains('y'), pattern)
        waitFor("kari@example.org · changed ${SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(login.modifiedAt))}")

        click("Copy password")
        // The copy lands in the harness's private clipboard, which is read back as a string.
        assertEquals(login.password, harness.clipboardText())
        waitFor("Password copied. It is cleared from the clipboard in 30 seconds.")
        click("Copy user")
        assertEquals("kari@example.org", harness.clipboardText())

        // Clicking the row opens its editor. The name is cleared first, because typing adds to the
        // existing text.
        click("Mail")
        onNodeWithText("Name").performTextClearance()
        type("Name", "Post")
        click("Save")
        waitFor("Post")
        // The rename keeps the same password and does not add a second login.
        assertEquals(listOf("Post" to login.password), harness.repository.vault.value.logins.map { it.name to it.password })
    }

    @Test
    fun addsAndDeletesANoteLeavesAnEditorByGoingBackAndLocks() = runComposeUiTest {
        val harness = runBlocking { UiHarness(dir).made() }
        show(harness)
        click("New note")
        type("Title", "Door code")
        type("Text", "1234")
        click("Save")
        waitFor("Door code")
        assertEquals("1234", harness.repository.vault.value.notes.single().text)

        click("Door code")
        click("Delete")
        waitFor("Delete this item? This cannot be undone.")
        // "Delete" appears both in the editor and in the confirm dialog. Only the dialog's button
        // is pressed.
        onAllNodes(hasText("Delete") and hasAnyAncestor(isDialog())).onFirst().performClick()
        waitFor("Nothing here yet. Add a login or a note.")
        assertTrue(harness.repository.vault.value.notes.isEmpty())

        click("New login")
        waitFor("Web address")
        // The new-login editor is left through the back input without saving. The empty-list text
        // shows that nothing was added.
        pressBack(harness)
        waitFor("Nothing here yet. Add a login or a note.")
        click("Lock")
        waitFor("Unlock the vault")
        // Lock must leave the repository itself locked, not only change the screen.
        assertTrue(!harness.repository.unlocked.value)
    }
}
