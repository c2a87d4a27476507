/*
 * What the screen tests share: the app as Main joins it (DesktopPlatform over FileSettings, the
 * vault in a JsonFileVaultRepository, AppContent around App) in a fresh folder, with a private
 * clipboard and a file chooser that answers with a set file, and a few waits on the screen.
 */
package com.syrenex.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import com.syrenex.JsonFileVaultRepository
import com.syrenex.QuickUnlock
import com.syrenex.desktop.AppContent
import com.syrenex.desktop.AppLifecycle
import com.syrenex.desktop.AppLocale
import com.syrenex.desktop.DesktopClipboard
import com.syrenex.desktop.DesktopPlatform
import com.syrenex.desktop.FileChooser
import com.syrenex.desktop.FileSettings
import com.syrenex.sync.SyncPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.util.Locale
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

const val PASSWORD = "correct horse battery"

/** A screen test: a fresh folder, and the default locale put back after it. */
abstract class ScreenTest {
    @TempDir
    lateinit var dir: File
    private val locale = Locale.getDefault()

    @AfterEach
    fun restoreLocale() = Locale.setDefault(locale)
}

class UiHarness(val dir: File, quickUnlock: ((FileSettings) -> QuickUnlock)? = null, sync: SyncPlatform? = null) {
    val settings = FileSettings(File(dir, FileSettings.FILE_NAME))
    val repository = JsonFileVaultRepository(File(dir, "vault.enc"))
    val clipboard = Clipboard("test")

    /** What the file chooser answers, for saving and for opening. */
    var chosen: File? = null
    private val files = object : FileChooser {
        override fun save(suggestedName: String) = chosen
        override fun open() = chosen
    }
    private val desktopClipboard = DesktopClipboard({ clipboard }, CoroutineScope(Dispatchers.Default))
    val platform = if (quickUnlock == null) {
        DesktopPlatform(settings, desktopClipboard, AppLocale(settings, Locale.ENGLISH), files, sync = sync)
    } else {
        DesktopPlatform(settings, desktopClipboard, AppLocale(settings, Locale.ENGLISH), files, quickUnlock(settings), sync)
    }

    val back = BackInput()

    fun clipboardText(): String? = clipboard.getContents(null)?.getTransferData(DataFlavor.stringFlavor) as? String

    /** A vault made and onboarding done, as after the first run; left open. */
    suspend fun made(): UiHarness {
        repository.create(PASSWORD)
        settings.completeOnboarding("Kari", false, false)
        return this
    }
}

/** The back input a window gives its content; a test scene has no window, so the harness has this. */
class BackInput : NavigationEventInput() {
    fun back() = dispatchOnBackCompleted()
}

/** Shows the app, with [UiHarness.back] as its back input. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.show(harness: UiHarness) = setContent {
    val owner = remember {
        object : NavigationEventDispatcherOwner {
            override val navigationEventDispatcher = NavigationEventDispatcher().apply { addInput(harness.back) }
        }
    }
    CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides owner) {
        AppContent(harness.platform, harness.repository, AppLifecycle(), 0.dp)
    }
}

/** Goes back, as the window does on Escape. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.pressBack(harness: UiHarness) = runOnUiThread { harness.back.back() }

/** Waits until [text] is on the screen (vault work runs off the UI thread). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitFor(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String) {
    waitFor(text)
    // Scrolled into view first where it sits in a scrolled column.
    onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)
