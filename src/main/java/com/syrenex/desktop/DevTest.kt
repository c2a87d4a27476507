/*
 * Decides whether development-only behaviour applies, from JVM system properties or, on macOS,
 * from the home directory path.
 */
package com.syrenex.desktop

/**
 * Development-only switches, gated on the run-time-only `-Dadytum.dev=true` flag or on running
 * inside the dev container.
 */
object DevTest {
    /** Opted in for a dev run. */
    fun allowed(): Boolean =
        System.getProperty("adytum.dev") == "true"

    /**
     * On macOS: this build runs inside the dev container. Elsewhere: opted in and not pinned to a
     * `-Dadytum.dataDir`.
     */
    fun inDevContainer(): Boolean =
        if (!isWindows() && !isLinux()) "${System.getProperty("user.home") ?: ""}/".contains(DEV_CONTAINER)
        else allowed() && System.getProperty("adytum.dataDir") == null

    /**
     * A trailing slash is appended to the home path, so a home ending exactly here still matches.
     */
    private const val DEV_CONTAINER = "/Library/Containers/com.syrenex.dev/"
}
