/*
 * Picks the directory the desktop app keeps its data in, creates it and restricts it to its owner
 * before returning it. resolve gathers system properties, the environment and the dev flag from
 * DevTest.allowed(), then hands them to defaultDir. defaultDir only maps those inputs to a path
 * and never touches the disk, so it can be called with any OS name.
 */
package com.syrenex.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * Resolves and prepares the per-user application data directory.
 * OS defaults when no `-Dadytum.dataDir` override is supplied.
 */
internal object DataDirectory {
    fun resolve(): File {
        val override = System.getProperty("adytum.dataDir")
        // An override is used exactly as given, with no dev leaf, and a relative path resolves
        // against the working directory.
        val dir = if (override != null) File(override) else
            defaultDir(
                os = System.getProperty("os.name").orEmpty(),
                home = System.getProperty("user.home"),
                env = System::getenv,
                dev = DevTest.allowed(),
            )
        // Creates any missing parent directories; a directory that already exists is left as it
        // is.
        dir.mkdirs()
        // Owner-only access; ignored on file systems without POSIX permissions.
        runCatching {
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
        }
        return dir
    }

    /**
     * Pure OS-default resolver. On Windows and other systems the `Adytum Vault Dev` /
     * `adytum-vault-dev` leaves are used ONLY when [dev] is true; otherwise the
     * production `Adytum Vault` / `adytum-vault` leaves are returned.
     *
     * Policy:
     *  - macOS:   `<home>/Library/Application Support/Adytum Vault`
     *  - Windows: `$LOCALAPPDATA` (or `<home>/AppData/Local` fallback) `/<leaf>`
     *  - other:   `$XDG_DATA_HOME` (absolute only) else `<home>/.local/share` `/<leaf>`
     *
     * `env` is injectable so the OS-default resolution is unit-testable without
     * mutating the (immutable) process environment.
     */
    internal fun defaultDir(os: String, home: String, env: (String) -> String?, dev: Boolean): File {
        val name = os.lowercase()
        return when {
            // macOS has a single leaf, so dev has no effect here.
            name.startsWith("mac") -> File(home, "Library/Application Support/Adytum Vault")
            name.startsWith("windows") -> {
                // A null or blank LOCALAPPDATA falls back to the home path; e.g. home C:\Users\a
                // with dev false gives C:\Users\a\AppData\Local\Adytum Vault.
                val local = env("LOCALAPPDATA").takeUnless { it.isNullOrBlank() } ?: File(File(home, "AppData"), "Local").path
                File(local, if (dev) "Adytum Vault Dev" else "Adytum Vault")
            }
            else -> {
                val xdg = env("XDG_DATA_HOME")
                // A relative XDG_DATA_HOME such as data is ignored; e.g. home /home/a with dev
                // true gives /home/a/.local/share/adytum-vault-dev.
                val base = if (!xdg.isNullOrBlank() && xdg.startsWith("/")) xdg else "$home/.local/share"
                File(base, if (dev) "adytum-vault-dev" else "adytum-vault")
            }
        }
    }
}
