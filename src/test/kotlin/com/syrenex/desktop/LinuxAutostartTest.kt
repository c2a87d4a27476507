/*
 * The login item on Linux: the XDG autostart entry that starts the packaged app in the
 * background, and the user's opt-out that it must respect.
 */
package com.syrenex.desktop

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test gets a new instance, and so an empty temporary config directory, under which the
 * entry's file lives in autostart/.
 */
class LinuxAutostartTest {
    private val config: File = Files.createTempDirectory("autostart").toFile()

    @Test
    fun `the entry comes and goes with the login item`() {
        // The launcher's path has spaces, so Exec must quote it.
        val login = LinuxAutostart(config, "/opt/adytum vault/bin/Adytum Vault")
        val entry = File(config, "autostart/adytum-vault.desktop")
        assertEquals("not registered", login.run("status", "com.syrenex"))
        assertEquals("enabled", login.run("on", "com.syrenex"))
        assertTrue(entry.readLines().contains("Exec=\"/opt/adytum vault/bin/Adytum Vault\" --background"))
        assertEquals("enabled", login.run("status", "com.syrenex"))
        // A dev build keeps an entry of its own.
        assertEquals("not registered", login.run("status", "com.syrenex.dev"))
        assertEquals("not registered", login.run("off", "com.syrenex"))
        assertFalse(entry.exists())
    }

    @Test
    fun `an unpackaged run or the user's opt-out writes nothing`() {
        assertEquals("not packaged", LinuxAutostart(config, null).run("on", "com.syrenex"))
        val entry = File(config, "autostart/adytum-vault.desktop")
        entry.parentFile.mkdirs()
        // The spaces around "=" still count as the user's opt-out, and the last assertion shows
        // that "on" left the file byte for byte as written here.
        entry.writeText("[Desktop Entry]\nHidden = true\n")
        val login = LinuxAutostart(config, "/opt/adytum/bin/adytum")
        assertEquals("turned off by the user", login.run("on", "com.syrenex"))
        assertEquals("turned off by the user", login.run("status", "com.syrenex"))
        assertEquals("[Desktop Entry]\nHidden = true\n", entry.readText())
    }

    @Test
    fun `the launcher's path is quoted for Exec`() {
        // Worked case: /a $b"% becomes "/a \\$b\\"%%", so $ and the quote each gain two
        // backslashes, % is doubled, and the whole path is wrapped in double quotes.
        assertEquals("\"/a \\\\\$b\\\\\"%%\"", LinuxAutostart.execQuoted("/a \$b\"%"))
    }
}
