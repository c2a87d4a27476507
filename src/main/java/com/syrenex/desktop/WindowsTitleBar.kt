/*
 * Keeps the Windows title bar in step with the app's colours by running the key helper with the
 * window handle, a dark or light flag and two RGB hex strings. Callers only record the wanted look
 * in a volatile field and queue work. A single daemon thread then waits for the native handle,
 * skips a look already applied to that handle, and runs the helper. painted is only touched on
 * that thread, so it needs no locking.
 */
package com.syrenex.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import java.awt.EventQueue
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Colours the Windows title bar to match the app's theme, through the key
 * helper's "titlebar" command.
 */
class WindowsTitleBar(
    private val helper: File,
    private val window: () -> ComposeWindow?,
) {
    private val painter: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "title bar").apply { isDaemon = true } }

    @Volatile
    private var wanted: Look? = null

    // Last look applied to this window handle, so the same look is not applied twice.
    private var painted: Pair<Long, Look>? = null

    private data class Look(val dark: Boolean, val bar: String, val text: String)

    /** Record the theme to match. Safe to call off the main thread. */
    fun paint(background: Color, content: Color) {
        /**
         * Luminance below half picks dark: black is 0 and gives dark, white is 1 and gives light.
         */
        wanted = Look(
            dark = background.luminance() < 0.5f,
            bar = background.hex(),
            text = content.hex(),
        )
        // Do this off the main thread; the helper must not block composition.
        painter.execute { apply() }
    }

    /** Re-apply the last theme once the window has appeared. */
    fun windowUp() {
        painter.execute { apply() }
    }

    private fun apply() {
        val look = wanted ?: return
        val handle = waitForHandle() ?: return // never shown; nothing to paint
        // Compared by value, so a new handle or any changed colour repaints.
        if (painted == handle to look) return // already this look
        val ok = runCatching {
            val process = ProcessBuilder(
                helper.path, "titlebar", handle.toString(),
                if (look.dark) "dark" else "light", look.bar, look.text,
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Output is discarded, so no pipe can fill; closed input ends a helper that reads it.
            process.outputStream.close()
            process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0
        }.getOrDefault(false)
        // Recorded only on success, so a failed run is tried again on the next paint or windowUp.
        if (ok) painted = handle to look
    }

    /** Poll for the native window handle; null if the window never shows. */
    private fun waitForHandle(): Long? {
        repeat(WINDOW_POLL_TRIES) {
            var handle = 0L
            // The window is read on the AWT event thread; a missing or not yet displayable window
            // counts as 0.
            EventQueue.invokeAndWait { handle = window()?.takeIf { it.isDisplayable }?.windowHandle ?: 0L }
            if (handle != 0L) return handle
            Thread.sleep(WINDOW_POLL_MS)
        }
        return null
    }

    /**
     * Drops alpha and prints six hex digits: opaque red 0xFFFF0000 becomes FF0000.
     */
    private fun Color.hex(): String = "%06X".format(toArgb() and 0x00FFFFFF)

    private companion object {
        const val WINDOW_POLL_TRIES = 40 // 40 x 50 ms = 2 s
        const val WINDOW_POLL_MS = 50L
    }
}
