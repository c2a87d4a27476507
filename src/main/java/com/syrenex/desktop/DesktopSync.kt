/*
 * Extends the shared helper sync with a desktop hook that turns a sync blocker into an action: a
 * permission blocker opens the OS Bluetooth settings page, and every blocker then runs the
 * caller's callback.
 */
package com.syrenex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syrenex.LocalPlatform
import com.syrenex.sync.AutoSyncSwitch
import com.syrenex.sync.BleHelperStarter
import com.syrenex.sync.HelperSync
import com.syrenex.sync.PairingStore
import com.syrenex.sync.SyncBlocker
import java.io.File
import kotlinx.coroutines.sync.Mutex

/** A desktop [HelperSync]: surfaces a denied Bluetooth permission as a one-tap Settings link. */
class DesktopSync(
    bluetooth: BleHelperStarter,
    pairings: PairingStore,
    auto: AutoSyncSwitch? = null,
    manual: Mutex? = null,
    log: ((String) -> Unit)? = null,
) : HelperSync(bluetooth, pairings, auto, manual, log) {

    /** Opens the OS permission panel for a [SyncBlocker.PERMISSION], then calls [onDone]. */
    @Composable
    override fun rememberFix(onDone: () -> Unit): (SyncBlocker) -> Unit {
        val platform = LocalPlatform.current
        // Keyed on the platform only, so the lambda keeps the onDone captured at first
        // composition; a later onDone is not picked up.
        return remember(platform) {
            { blocker ->
                if (blocker == SyncBlocker.PERMISSION) {
                    // Windows gets the ms-settings Bluetooth page, and any other OS gets the macOS
                    // privacy pane URI.
                    platform.openUri(if (isWindows()) WINDOWS_BLUETOOTH else BLUETOOTH_PRIVACY)
                }
                onDone()
            }
        }
    }

    private companion object {
        const val WINDOWS_BLUETOOTH = "ms-settings:bluetooth"
        const val BLUETOOTH_PRIVACY =
            "x-apple.systempreferences:com.apple.preference.security?Privacy_Bluetooth"
    }
}

/*
 * Builds the desktop sync stack: it picks a Bluetooth starter for the OS, then pairs it with a
 * file-backed pairing store in the data directory. A null starter carries through, so callers get
 * no sync object when Bluetooth can't be started.
 */
/**
 * The platform's BLE starter. Linux: BlueZ over D-Bus. Elsewhere: the helper process.
 * Returns `null` when no helper file is found.
 */
fun bluetoothStarter(): BleHelperStarter? =
    when {
        isLinux() -> LinuxBluetooth.system()
        else -> helperFile()?.let { ProcessBleHelper.starter(it) }
    }

/** The desktop sync for [dataDir], over [bluetooth]; `null` if there is no Bluetooth starter. */
fun desktopSync(
    dataDir: File,
    bluetooth: BleHelperStarter?,
    auto: AutoSyncSwitch? = null,
    manual: Mutex? = null,
    log: ((String) -> Unit)? = null,
): DesktopSync? {
    // No starter means no sync at all, rather than a sync that fails later.
    val starter = bluetooth ?: return null
    return DesktopSync(
        bluetooth = starter,
        pairings = FilePairingStore(File(dataDir, FilePairingStore.FILE_NAME)),
        auto = auto,
        manual = manual,
        log = log,
    )
}
