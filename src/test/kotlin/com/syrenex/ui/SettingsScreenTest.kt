/*
 * Settings as a user drives them: theme, auto-lock, the generator's defaults, reset, the version,
 * the language (Norsk shows Norwegian texts), and export and import of the vault.
 */
package com.syrenex.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.runComposeUiTest
import com.syrenex.AutoLockTimeout
import com.syrenex.JsonFileVaultRepository
import com.syrenex.LoginItem
import com.syrenex.ui.theme.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/**
 * Each test starts from UiHarness.made(), so the vault already exists under PASSWORD, onboarding
 * is done and the app opens on the unlocked vault in a fresh folder.
 */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest : ScreenTest() {
    @Test
    fun changesThemeAutoLockAndGeneratorThenResetsThem() = runComposeUiTest {
        val harness = runBlocking { UiHarness(dir).made() }
        val settings = harness.settings
        show(harness)
        click("Settings")
        waitFor("Version 1.1.9 (119)")
        click("Dark")
        click("After 5 minutes")
        click("Symbols (!#%…)")
        // The symbols switch is saved asynchronously, so the test polls the stored options until
        // symbols reads false; the theme and timeout reads below come only after this wait.
        waitUntil(timeoutMillis = 5_000) { runBlocking { !settings.passwordOptions().first().symbols } }
        assertEquals(ThemeMode.DARK, runBlocking { settings.themeMode().first() })
        assertEquals(AutoLockTimeout.FIVE_MINUTES, runBlocking { settings.autoLockTimeout().first() })

        click("Reset settings")
        waitFor("Put every setting back as it was at first? The vault itself is kept.")
        // Once the dialog is up, two nodes read "Reset settings". Matching only the one under a
        // dialog ancestor presses the confirm button, not the settings entry that opened it.
        onAllNodes(hasText("Reset settings") and hasAnyAncestor(isDialog())).onFirst().performClick()
        waitFor("The settings were reset.")
        // After the reset, the theme reads SYSTEM and symbols reads true again. Both are the
        // opposite of what the test set above.
        assertEquals(ThemeMode.SYSTEM, runBlocking { settings.themeMode().first() })
        assertTrue(runBlocking { settings.passwordOptions().first().symbols })
        // The vault stays open and is not offered to be made again.
        click("Back")
        waitFor("Vault")
    }

    @Test
    fun norskShowsNorwegianTextsAndEnglishBringsThemBack() = runComposeUiTest {
        val harness = runBlocking { UiHarness(dir).made() }
        show(harness)
        click("Settings")
        click("Norsk")
        waitFor("Innstillinger")
        waitFor("Passordgenerator")
        // The choice is stored in the settings under the key app_language as "no". It is not only
        // applied to the screen.
        assertEquals("no", harness.settings.get("app_language"))
        click("English")
        // The check uses a heading already seen in Norwegian, so the texts are shown to change in
        // both directions.
        waitFor("Password generator")
    }

    @Test
    fun exportsTheVaultAndImportsAnotherWithItsPassword() = runComposeUiTest {
        val harness = runBlocking { UiHarness(dir).made() }
        val repository = harness.repository
        // The login is added through the repository before the screen is shown. The export must
        // carry it.
        repository.upsertLogin(null, LoginItem("Bank", "kari", "s3cret", "", ""))
        // The file chooser's answer is set before Export is clicked, so the save dialog returns
        // this path without opening a window.
        harness.chosen = File(dir, "export.enc")
        show(harness)
        click("Settings")
        click("Export")
        waitFor("The vault was exported.")
        // The exchange file is a vault file under the same master password.
        val exported = JsonFileVaultRepository(File(dir, "export.enc"))
        assertTrue(exported.unlock(PASSWORD))
        assertEquals(listOf("Bank"), exported.vault.value.logins.map { it.name })

        // A second vault in its own folder, under another password, supplies the file to import.
        // Its exportFile bytes are written to other.enc, which the chooser now returns.
        val other = JsonFileVaultRepository(File(dir, "other/vault.enc")).apply {
            create("other password")
            upsertLogin(null, LoginItem("Shop", "kari", "pw", "", ""))
        }
        harness.chosen = File(dir, "other.enc").apply { writeBytes(other.exportFile()) }
        click("Import")
        // A wrong password is tried first and submitted by the IME action. The import must refuse
        // it and still accept the right one afterwards.
        type("The file's master password", "wrong")
        onNodeWithText("The file's master password").performImeAction()
        waitFor("That password does not open the file.")
        type("The file's master password", "other password")
        onNodeWithText("The file's master password").performImeAction()
        waitFor("The items were imported.")
        // The names are sorted because the import merges: Bank stays and Shop is added, whatever
        // order the list keeps.
        assertEquals(listOf("Bank", "Shop"), repository.vault.value.logins.map { it.name }.sorted())
    }
}
