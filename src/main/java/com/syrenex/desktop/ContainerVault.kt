/*
 * Brings a packaged Windows build's data out of its package container. An MSIX app's writes to
 * %LOCALAPPDATA% may have landed in the container's private copy
 * (%LOCALAPPDATA%\Packages\<container>\LocalCache\Local\...), where an unpackaged run, or a
 * package that no longer redirects, cannot see them. They are copied to the real data folder
 * once, when that folder has no vault of its own yet.
 */
package com.syrenex.desktop

import java.io.File

/** The data of a packaged Windows build, kept in its package container. */
internal object ContainerVault {
    /** Whether this is a packaged (MSIX) Windows app: its launcher lies under WindowsApps. */
    fun packaged(): Boolean =
        System.getProperty("jpackage.app-path")?.contains("\\WindowsApps\\", ignoreCase = true) == true

    /**
     * Copies the container's copy of the data folder [from] (found under [home], the real
     * %LOCALAPPDATA%, in the package [container]) into [from], when [from] holds no vault yet.
     * Files already in [from] are kept. Returns whether a vault was brought over.
     */
    fun bringOver(from: File, home: File, container: String): Boolean {
        if (File(from, "vault.enc").exists()) return false
        val kept = File(home, "Packages\\$container\\LocalCache\\Local\\${from.name}".replace('\\', File.separatorChar))
        if (!File(kept, "vault.enc").isFile) return false
        return runCatching {
            // The lock file of this run may already be in `from`: what exists is skipped.
            kept.copyRecursively(from, overwrite = false) { _, e ->
                if (e is FileAlreadyExistsException) OnErrorAction.SKIP else throw e
            }
        }.getOrDefault(false)
    }
}
