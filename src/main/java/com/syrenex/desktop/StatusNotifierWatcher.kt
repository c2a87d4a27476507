/*
 * Declares the D-Bus watcher interface, through which a tray item registers itself under its
 * service name.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * The StatusNotifierWatcher D-Bus interface, on which tray items register.
 */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    @DBusMemberName("RegisterStatusNotifierItem")
    fun registerItem(service: String)
}
