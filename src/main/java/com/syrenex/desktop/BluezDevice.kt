/*
 * Maps the calls LinuxBle makes on BlueZ's Device1 D-Bus interface: bringing the link to a device
 * up and down.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface

/** A remote Bluetooth device as BlueZ knows it. */
@DBusInterfaceName("org.bluez.Device1")
interface BluezDevice : DBusInterface {
    /** Connects and, for LE, lets BlueZ resolve the device's GATT services. */
    @DBusMemberName("Connect")
    fun connect()

    @DBusMemberName("Disconnect")
    fun disconnect()
}
