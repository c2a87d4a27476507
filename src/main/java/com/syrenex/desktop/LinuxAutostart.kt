/*
 * Creates, removes or reports an autostart desktop entry for the app under the user's config
 * directory. run dispatches on its first argument: "on" writes the entry unless the app is
 * unpackaged or the user has opted out, "off" deletes it, and any other value only reports the
 * current state. The file on disk is the only state, and the bundle id picks which file is used.
 */
package com.syrenex.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Linux autostart through the XDG autostart specification: ${XDG_CONFIG_HOME}/autostart/adytum-vault.desktop,
 * an Exec with --background and GNOME's 5-second delay. [configDir] is the config home, [launcher] the
 * installed launcher (jpackage.app-path) - both injected so this is testable off system state. The spec has
 * no declined-item flag, so the Hidden/X-GNOME-Autostart-enabled=false lines count as the user's opt-out:
 * a file carrying one is never reported as enabled. */
class LinuxAutostart(private val configDir: File, private val launcher: String?) {
    /**
     * Bundle ids ending in ".dev" get their own file, so dev and release entries never overwrite
     * each other.
     */
    fun file(bundleId: String) = File(File(configDir, "autostart"), if (bundleId.endsWith(".dev")) "adytum-vault-dev.desktop" else "adytum-vault.desktop")

    fun run(what: String, bundleId: String): String {
        val file = file(bundleId)
        return when {
            what == "on" -> {
                val app = launcher ?: return "not packaged"
                // An existing opt-out file is left untouched rather than overwritten.
                if (turnedOff(file)) return "turned off by the user"
                write(file, entry(app))
                "enabled"
            }

            what == "off" -> {
                // The result of delete is not checked, and the same status is returned either way.
                file.delete()
                "not registered"
            }

            // Any other value is a status query. A missing file is checked before the opt-out
            // lines.
            !file.isFile -> "not registered"
            turnedOff(file) -> "turned off by the user"
            else -> "enabled"
        }
    }

    // The spec's two spellings of the user's opt-out, matched literally (ignoring case and spaces)
    private fun turnedOff(file: File) = file.isFile && file.readLines()
        .map { it.trim().replace(" ", "") }
        .any { it.equals("Hidden=true", ignoreCase = true) || it.equals("X-GNOME-Autostart-enabled=false", ignoreCase = true) }

    // temp-then-rename: a desktop may be reading the file at this moment
    private fun write(file: File, text: String) {
        file.parentFile.mkdirs()
        // The temp file sits in the same directory, so the move is a rename within one filesystem.
        val temp = File(file.parentFile, ".${file.name}.tmp")
        temp.writeText(text)
        // If the move fails, its exception reaches run's caller.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        fun system() = LinuxAutostart(configHome(), System.getProperty("jpackage.app-path"))

        // the XDG spec's own rule: relative or absent falls back to HOME/.config
        private fun configHome(): File {
            val set = System.getenv("XDG_CONFIG_HOME")
            // Example: XDG_CONFIG_HOME="cfg" is relative, so the path falls back to ~/.config.
            return if (set != null && set.startsWith("/")) File(set) else File(System.getProperty("user.home"), ".config")
        }

        fun entry(app: String): String =
            listOf(
                "[Desktop Entry]",
                "Type=Application",
                "Name=Adytum Vault",
                "Exec=${execQuoted(app)} --background",
                "TryExec=${escaped(app)}",
                "Icon=adytum-vault",
                "Terminal=false",
                "X-GNOME-Autostart-enabled=true",
                "X-GNOME-Autostart-Delay=5",
            ).joinToString("\n", postfix = "\n")

        // The Exec key's quoting rules stacked into one token: inside double quotes, backslash, double
        // quote, backtick and dollar are escaped; then the desktop file's string escaping doubles every
        // backslash, and '%' is doubled for the field codes.
        fun execQuoted(path: String): String {
            // Example: /opt/a$b becomes "/opt/a\$b" here, then its backslash is doubled below.
            // /opt/100%/x ends as "/opt/100%%/x".
            val quoted = "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"").replace("`", "\\`").replace("$", "\\$") + "\""
            // Escaping runs after quoting so that the quoting's own backslashes are doubled too.
            return escaped(quoted).replace("%", "%%")
        }

        // backslash doubles
        private fun escaped(text: String): String = text.replace("\\", "\\\\")
    }
}
