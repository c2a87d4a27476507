/*
 * Declares the D-Bus object interface BlueZ calls on a registered LE advertisement, currently only
 * Release.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("org.bluez.LEAdvertisement1")
internal interface Advertisement : DBusInterface {
    @DBusMemberName("Release")
    fun release()
}
