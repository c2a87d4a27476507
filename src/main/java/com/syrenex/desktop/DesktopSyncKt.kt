/*
 * Builds the desktop sync stack: it picks a Bluetooth starter for the OS, then pairs it with a
 * file-backed pairing store in the data directory. A null starter carries through, so callers get
 * no sync object when Bluetooth can't be started.
 */
@file:JvmName("DesktopSyncKt")

package com.syrenex.desktop

import com.syrenex.sync.AutoSyncSwitch
import com.syrenex.sync.BleHelperStarter
import kotlinx.coroutines.sync.Mutex
import java.io.File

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
