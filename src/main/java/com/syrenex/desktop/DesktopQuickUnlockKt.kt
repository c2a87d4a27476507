/*
 * Picks this platform's DeviceKeys and builds quick unlock on them, so when no key store is
 * reachable the caller gets null and quick unlock is absent.
 */
@file:JvmName("DesktopQuickUnlockKt")

package com.syrenex.desktop

import java.io.File

/** Quick unlock for this machine, wherever there is a place to keep its key. */
fun desktopQuickUnlock(dataDir: File, settings: FileSettings): DesktopQuickUnlock? =
    deviceKeys()?.let { DesktopQuickUnlock(dataDir, settings, it) }

/**
 * The device keys of this platform, or null when this machine has none.
 *
 * Linux answers to the Secret Service on the session bus; elsewhere the key helper keeps them.
 */
fun deviceKeys(): DeviceKeys? {
    // A missing user.home property falls back to an empty string.
    val app = KeyHelper.serviceFor(System.getProperty("user.home") ?: "")
    if (isLinux()) {
        // Linux with no session bus, or with no secrets service on it, yields null.
        val bus = LinuxBus.session() ?: return null
        if (!LinuxBus.available(bus, SecretServiceKeys.SECRETS)) return null
        return SecretServiceKeys(LinuxBus::session, app)
    }
    return KeyHelper.helper()?.let { helper -> KeyHelper(helper, app) }
}
