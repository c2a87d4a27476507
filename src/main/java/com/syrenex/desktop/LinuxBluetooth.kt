/*
 * Connects the app's Bluetooth sync to BlueZ on Linux. The starter hands each start request to
 * LinuxBle together with a factory that opens a fresh system-bus connection. The companion probes
 * the system bus for BlueZ to decide whether a starter exists at all, and builds a one-line
 * status. Each probe opens its own connection and closes it before returning, so nothing is held
 * between calls.
 */
package com.syrenex.desktop

import com.syrenex.sync.BleHelper
import com.syrenex.sync.BleHelperStarter
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.ObjectManager

/**
 * The [BleHelperStarter] on Linux, backed by [LinuxBle] over BlueZ on the system bus.
 * Notes are always taken when [DevTest.allowed] says so, whatever the caller asks for.
 */
class LinuxBluetooth(
    private val open: () -> DBusConnection?,
    private val timing: LinuxBle.Timing = LinuxBle.Timing(),
) : BleHelperStarter {
    override val defaultName: String get() = LinuxBle.hostName() ?: "PC"
    override val takesNotes: Boolean = true

    /**
     * Notes are on whenever the caller asks for them or DevTest.allowed is true. The watcher flag
     * is not passed to LinuxBle.
     */
    override fun start(
        notes: Boolean,
        watcher: Boolean,
        onMessage: (Int, ByteArray) -> Unit,
        onEnd: () -> Unit,
    ): BleHelper = LinuxBle(open, notes || DevTest.allowed(), timing, onMessage, onEnd)

    companion object {
        /** A starter when BlueZ is on the system bus, or null, which the caller turns into a message. */
        fun system(): LinuxBluetooth? {
            val bus = LinuxBus.openForBluetooth(null) ?: return null
            val there = try {
                LinuxBus.available(bus, LinuxBle.BLUEZ)
            } finally {
                // Closing runs in finally even if available throws. Close errors are swallowed so
                // they cannot replace the result.
                runCatching { bus.close() }
            }
            return if (there) {
                // The starter gets a factory rather than the probe connection, which is already
                // closed at this point, so each start opens its own connection.
                LinuxBluetooth({ LinuxBus.openForBluetooth(null) })
            } else {
                null
            }
        }

        /**
         * A one-line summary of the Bluetooth state: whether the system bus and BlueZ are there,
         * and the first adapter by object path with its power state.
         */
        fun describe(): String {
            val bus = LinuxBus.openForBluetooth(null) ?: return "no system bus: no sync"
            return try {
                // A return inside try still runs the finally below, so the bus is closed on every
                // path.
                if (!LinuxBus.available(bus, LinuxBle.BLUEZ)) return "no BlueZ: no sync"
                val remote = bus.getRemoteObject(LinuxBle.BLUEZ, "/", ObjectManager::class.java)
                val tree = remote.GetManagedObjects()
                // Picking the smallest path string keeps the choice stable when several adapters
                // exist: /org/bluez/hci0 wins over /org/bluez/hci1.
                val adapter = tree.entries
                    .filter { LinuxBle.ADAPTER in it.value }
                    .minByOrNull { it.key.path }
                    ?: return "BlueZ, no adapter"
                val props = adapter.value[LinuxBle.ADAPTER]
                // A missing or non-Boolean Powered counts as off, so the result reads like "BlueZ,
                // hci0 off".
                val powered = (props?.get("Powered")?.value as? Boolean) == true
                "BlueZ, ${adapter.key.path.substringAfterLast('/')} ${if (powered) "on" else "off"}"
            } finally {
                runCatching { bus.close() }
            }
        }
    }
}
